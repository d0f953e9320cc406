/*
 * In-game tests for the Wraith dart: placing it from its item, boarding, hover mode, firing and
 * flight driven by the client. The first test uses FakePlayers. It sends DartVerticalC2S and
 * DartFireC2S through PacketDistributor, with NetworkRegistry.setClient naming the player taken as
 * sender, and checks the dart's state right after each send. The second test uses a joined player
 * and the real key bindings. It checks that the server's dart follows where the pilot's client
 * flies it, and that sneaking takes the pilot off on both sides.
 */
package io.github.branelia.lantea.dart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.network.packet.DartFireC2S;
import io.github.branelia.lantea.network.packet.DartVerticalC2S;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J70: a dart put down from its item, boarded by one pilot, set to hover, fired, flown and left. */
class WraithDartTest {

    @Test
    void aDartIsPutDownBoardedByOnePilotSetToHoverAndFires() {
        ServerLevel level = CraftTesting.overworld();
        FakePlayer pilot = CraftTesting.player(30300.5, 100, 10.5, 0, 0);
        pilot.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.WRAITH_DART.get()));
        BlockPos floor = new BlockPos(30300, 99, 10);
        // The pilot stands at z 10.5 and uses the dart item on the top face of the floor block at
        // y 99.
        pilot.gameMode.useItemOn(pilot, level, pilot.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // The dart is expected at exactly (30300.5, 100, 16.025), which is 5.525 blocks along +z,
        // the way a yaw-0 player faces. The box is inflated by only 0.1, so only a dart at that
        // spot matches.
        List<WraithDart> put = level.getEntitiesOfClass(WraithDart.class, new AABB(30300.5, 100, 16.025, 30300.5, 100, 16.025).inflate(0.1));
        assertEquals(1, put.size());
        // Placing the dart uses up the item in the hand.
        assertTrue(pilot.getMainHandItem().isEmpty());
        WraithDart dart = put.get(0);

        dart.interact(pilot, InteractionHand.MAIN_HAND);
        // The first player to interact becomes the controlling passenger.
        assertSame(pilot, dart.getControllingPassenger());
        FakePlayer second = CraftTesting.player(30301.5, 100, 12.5, 0, 0);
        dart.interact(second, InteractionHand.MAIN_HAND);
        // The second player's interact is turned away, so he has no vehicle.
        assertNull(second.getVehicle(), "a dart carries its pilot alone");

        // The second supplier names the player packets are sent as. Swapping it later makes the
        // second player the sender.
        NetworkRegistry.setClient(() -> null, () -> pilot);
        try {
            PacketDistributor.sendToServer(new DartVerticalC2S(true));
            assertTrue(dart.vertical());
            double before = dart.battery();
            PacketDistributor.sendToServer(new DartFireC2S(dart.gun(), Vec3.directionFromRotation(0, dart.getYRot())));
            // One shot costs exactly 4096 from the battery.
            assertEquals(before - 4096, dart.battery(), 1e-6);
            // A bolt must exist within 16 blocks of the dart after the shot.
            assertFalse(level.getEntitiesOfClass(DartBolt.class, new AABB(dart.blockPosition()).inflate(16)).isEmpty());
            // Someone not aboard cannot work its mode.
            NetworkRegistry.setClient(() -> null, () -> second);
            PacketDistributor.sendToServer(new DartVerticalC2S(false));
            // The mode stays vertical because the sender isn't aboard.
            assertTrue(dart.vertical());
        } finally {
            // Resetting the suppliers to null stops later tests from sending as this pilot.
            NetworkRegistry.setClient(() -> null, () -> null);
            // Bolts are cleared in a 64-block box, wider than the 16 used for the check, in case
            // they flew on.
            level.getEntitiesOfClass(DartBolt.class, new AABB(dart.blockPosition()).inflate(64)).forEach(DartBolt::discard);
            pilot.stopRiding();
            dart.discard();
            pilot.discard();
            second.discard();
        }
    }

    @Test
    void theClientOfItsPilotFliesTheDartOnTheDriveKeyAndTheServersDartFollowsTillTheSneakKeyLetsHimOff() {
        ServerLevel level = CraftTesting.overworld();
        // The dart is created at the joined player's own position and facing, yaw 180.
        ServerPlayer pilot = TestStart.joined(70300.5, 100, 10.5, 180);
        WraithDart dart = LanteaEntities.WRAITH_DART.get().create(level);
        dart.moveTo(70300.5, 100, 10.5, 180, 0);
        level.addFreshEntity(dart);
        dart.setBattery(1_000_000);
        dart.interact(pilot, InteractionHand.MAIN_HAND);
        // setDown presses these client bindings as if the player held them down.
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        KeyMapping sneak = Minecraft.getInstance().options.keyShift;
        try {
            // Three ticks let the client receive the mount before its vehicle is read.
            TestStart.server().tick(3);
            WraithDart seen = assertInstanceOf(WraithDart.class, Minecraft.getInstance().player.getVehicle());
            forward.setDown(true);
            // The forward key is held for twenty ticks of flight.
            TestStart.server().tick(20);
            // Yaw 180 flies along -z; the pilot's client reports each tick's flight, and moves the server's dart.
            assertTrue(dart.getZ() < 10, dart.position().toString());
            // Client and server agree on z within 1e-6, so the server's dart sits where the client
            // put it.
            assertEquals(seen.getZ(), dart.getZ(), 1e-6);

            forward.setDown(false);
            sneak.setDown(true);
            // Two ticks of sneak are enough to take the pilot off on both the server and the
            // client.
            TestStart.server().tick(2);
            assertFalse(pilot.isPassenger(), "off the dart");
            assertFalse(Minecraft.getInstance().player.isPassenger());
        } finally {
            // The bindings are released in finally, because their pressed state stays on the
            // client's options. The tick that follows lets the client notice the release.
            forward.setDown(false);
            sneak.setDown(false);
            TestStart.server().tick(1);
            pilot.stopRiding();
            dart.discard();
        }
    }
}
