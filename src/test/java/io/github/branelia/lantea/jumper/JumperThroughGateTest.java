package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J64: a jumper flown into an open gate comes out of the far gate with everyone aboard, seated or standing in the cabin;
 * the far gate takes none back.
 */
class JumperThroughGateTest {

    @Test
    void aJumperFlownIntoTheGateComesOutOfTheFarGateWithItsCrewAndIsHeldBackFromGoingInThere() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(60100, 100, 100);
        BlockPos b = new BlockPos(60100, 100, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        GateController from = Gates.controller(level, a);
        GateController to = Gates.controller(level, b);
        Gates.poweredDhd(level, a.east(6), false);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(60100.5, 100, 130.5, 180, 0);
        jumper.setRampDown(true);
        level.addFreshEntity(jumper);
        // The pilot has a connection, as a player that joined; with no gene (none rolled at birth), the hull flies its course on the server.
        FakePlayer pilot = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "gatepilot"));
        pilot.moveTo(60100.5, 100, 130.5, 180, 0);
        TestStart.server().server().getPlayerList().placeNewPlayer(pilot);
        AncientGenes.setStrength(pilot, 0);
        FakePlayer rider = CraftTesting.player(60100.5, 100, 130.5, 180, 0);
        jumper.sit(pilot, PuddleJumper.PILOT);
        jumper.sit(rider, PuddleJumper.PILOT + 1);
        // The joined player walks up the lowered ramp from the ground behind it and stands in the middle of the cabin.
        TestStart.ground(level, 60100.5, 100, 139.0);
        ServerPlayer walker = TestStart.joined(60100.5, 100, 139.0, 180);
        LocalPlayer client = Minecraft.getInstance().player;
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        try {
            forward.setDown(true);
            assertTrue(Gates.tickUntil(() -> jumper.isInside(walker) && walker.getZ() < 131.5, 80), "in the cabin: " + walker.position());
            forward.setDown(false);
            // A player only just come is not taken along (JumperCarry): his client's player has been here ten seconds.
            while (client.tickCount < 200) TestStart.server().tick(1);
            jumper.setRampDown(false);
            CraftTesting.command(pilot, "/lantea jumper dial " + Gates.address(level, b));
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            Gates.tickUntil(() -> JumperDial.surgeLeft(Gates.services(), from) == 0, 400);
            assertEquals(List.of("Puddle Jumper on its way into the gate"), CraftTesting.command(pilot, "/lantea jumper fly"));
            assertTrue(jumper.onAutopilot());
            Vec3 out = Vec3.atBottomCenterOf(b);
            assertTrue(Gates.tickUntil(() -> jumper.position().distanceTo(out) < 12 && !jumper.inWormhole(), 500), jumper.position().toString());
            assertTrue(jumper.getZ() > b.getZ() + 1, "out of the far gate's front: " + jumper.position());
            assertEquals(0.0F, jumper.getYRot(), 1.0F, "facing out of the far gate");
            assertSame(jumper, pilot.getVehicle());
            assertSame(jumper, rider.getVehicle());
            assertTrue(pilot.position().distanceTo(out) < 12 && rider.position().distanceTo(out) < 12, pilot.position() + " " + rider.position());
            // He came out standing in the cabin, on its floor, as his client had him: hidden in the wormhole, the hull held him.
            TestStart.server().tick(5);
            assertTrue(jumper.isInside(walker) && client.onGround(), "in the cabin: " + walker.position() + ", the jumper at " + jumper.position());
            // He goes back to the ground he came from: the far gate's horizon, which the hull is flown back into, would take him.
            walker.teleportTo(60100.5, 100, 139.0);

            // The far gate only receives: flown back into it, the jumper is held on its near side and its pilot told why.
            AncientGenes.setStrength(pilot, 100);
            for (int i = 0; i < 30; i++) {
                jumper.move(MoverType.SELF, new Vec3(0, 0, -0.4));
                TestStart.server().tick(1);
            }
            assertTrue(jumper.getZ() > b.getZ() + 0.5, "held in front of the far gate: " + jumper.position());
            assertTrue(pilot.receivedMessages().stream().anyMatch(m -> m.message().getContents() instanceof TranslatableContents t
                    && t.getKey().equals("lantea.transit.one_way")), pilot.receivedMessages().toString());
        } finally {
            forward.setDown(false);
            pilot.stopRiding();
            rider.stopRiding();
            jumper.discard();
            TestStart.server().server().getPlayerList().remove(pilot);
            rider.discard();
            from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, Gates.services().tickCount()));
            Gates.tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400);
            Gates.clear(level, a, Direction.SOUTH);
            Gates.clear(level, b, Direction.SOUTH);
            level.removeBlock(a.east(6), false);
        }
    }
}
