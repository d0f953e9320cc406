/*
 * In-game tests for a dart charger block hung face-down over a resting dart. The first test places
 * a dart under the charger and ticks the server until the charger holds it. It then checks that
 * energy has moved from the charger's store into the dart's battery. The second test seats a
 * joined player as pilot and presses the autopilot key on the client. The dart must then be flown
 * under the charger until it is held. Each test lays its own stone floor at coordinates of its own
 * and removes the dart and charger in finally.
 */
package io.github.branelia.lantea.dart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.block.WraithDartChargerBlock;
import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.client.jumper.JumperControls;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.menu.WraithDartChargerMenu;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J71: a charger hung over a resting dart links a tendon to its back port and charges it. */
class DartChargerTest {

    @Test
    void aChargerOverARestingDartLinksItAndChargesIt() {
        ServerLevel level = CraftTesting.overworld();
        // A stone floor at y 99 gives the dart something to rest on. It reaches four blocks to
        // either side and from z 8 to z 18, around the charger's column.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -2; dz <= 8; dz++) level.setBlock(new BlockPos(30400 + dx, 99, 10 + dz), Blocks.STONE.defaultBlockState(), 3);
        // The charger sits at y 104 and faces DOWN, above the dart placed at y 100.
        BlockPos pos = new BlockPos(30400, 104, 13);
        level.setBlock(pos, LanteaBlocks.WRAITH_DART_CHARGER.get().defaultBlockState().setValue(WraithDartChargerBlock.FACING, Direction.DOWN), 3);
        WraithDartChargerBlockEntity charger = (WraithDartChargerBlockEntity) level.getBlockEntity(pos);
        // A store of 1,000,000 lets the test see it fall once charging starts.
        charger.setStored(1_000_000);

        FakePlayer player = CraftTesting.player(30402.5, 103, 13.5, 90, 0);
        // The player stands two blocks east and uses the charger's east face. Only the type of the
        // opened menu is checked.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false));
        assertInstanceOf(WraithDartChargerMenu.class, player.containerMenu);

        WraithDart dart = LanteaEntities.WRAITH_DART.get().create(level);
        // Yaw 180 lays its frame on the world's axes: the back port stands under the charger.
        dart.moveTo(30400.5, 100, 10.5, 180, 0);
        level.addFreshEntity(dart);
        // The battery starts at 1,000,000, so any charge shows as a value above it. The loop below
        // stops as soon as that happens, or after 100 ticks.
        dart.setBattery(1_000_000);
        try {
            for (int i = 0; i < 100 && dart.battery() <= 1_000_000; i++) TestStart.server().tick(1);
            assertTrue(charger.holding(dart), "the tendon holds the dart");
            assertEquals(pos, dart.charger());
            assertTrue(dart.battery() > 1_000_000, "charged: " + dart.battery());
            assertTrue(charger.stored() < 1_000_000);
        } finally {
            dart.discard();
            player.discard();
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void theAutopilotKeyOfItsPilotDocksTheDartUnderAChargerOnItsClientsCourse() {
        ServerLevel level = CraftTesting.overworld();
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -2; dz <= 14; dz++) level.setBlock(new BlockPos(70400 + dx, 99, 10 + dz), Blocks.STONE.defaultBlockState(), 3);
        BlockPos pos = new BlockPos(70400, 104, 13);
        level.setBlock(pos, LanteaBlocks.WRAITH_DART_CHARGER.get().defaultBlockState().setValue(WraithDartChargerBlock.FACING, Direction.DOWN), 3);
        WraithDartChargerBlockEntity charger = (WraithDartChargerBlockEntity) level.getBlockEntity(pos);
        charger.setStored(1_000_000);
        // The pilot is a joined player rather than a FakePlayer, and the test reads the client
        // through Minecraft.getInstance(), so the pilot's client takes part.
        ServerPlayer pilot = TestStart.joined(70400.5, 100, 20.5, 180);
        WraithDart dart = LanteaEntities.WRAITH_DART.get().create(level);
        // The dart starts at z 20.5, seven blocks south of the charger at z 13, so docking needs a
        // flight.
        dart.moveTo(70400.5, 100, 20.5, 180, 0);
        level.addFreshEntity(dart);
        dart.setBattery(1_000_000);
        dart.interact(pilot, InteractionHand.MAIN_HAND);
        try {
            // Three ticks after mounting let the client see the dart before the key is pressed.
            TestStart.server().tick(3);
            // The key is held for a single server tick and then released, so one press must be
            // enough to start the autopilot.
            JumperControls.AUTOPILOT.setDown(true);
            TestStart.server().tick(1);
            JumperControls.AUTOPILOT.setDown(false);
            // The docking course came to the pilot's client, which flies the dart under the charger.
            assertTrue(Minecraft.getInstance().player.getVehicle() instanceof WraithDart seen && seen.onAutopilot());
            // Up to 400 ticks are allowed for the flight and docking.
            for (int i = 0; i < 400 && !charger.holding(dart); i++) TestStart.server().tick(1);
            assertTrue(charger.holding(dart), "the tendon holds the dart: " + dart.position());
        } finally {
            // The pilot gets off before the dart is discarded.
            pilot.stopRiding();
            dart.discard();
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
