/*
 * Checks that an Earth jumper pad opens its menu when clicked and charges a puddle jumper resting
 * on it. The pad is fed energy through its downward capability every tick. The jumper starts above
 * the mark named in the inline comment, and after 60 ticks it must be docked and hold more charge
 * than it started with.
 */
package io.github.branelia.lantea.blockentity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.menu.JumperPadMenu;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J65: a jumper pad opens its screen, stores cable charge and charges the jumper resting on it. */
class JumperPadTest {

    @Test
    void aPadOpensItsScreenAndChargesAJumperRestingOnItPastHalf() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos pos = new BlockPos(30100, 100, 10);
        level.setBlock(pos, LanteaBlocks.EARTH_JUMPER_PAD.get().defaultBlockState(), 3);
        JumperPadBlockEntity pad = (JumperPadBlockEntity) level.getBlockEntity(pos);

        // The player stands 3.5 blocks south of the pad with yaw 180, which faces north toward it.
        // He clicks the pad's SOUTH face with whatever his main hand holds.
        FakePlayer player = CraftTesting.player(30100.5, 101, 13.5, 180, 30);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        assertInstanceOf(JumperPadMenu.class, player.containerMenu);

        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        // The jumper is placed at the centre of the block directly above the pad.
        jumper.moveTo(30100.5, 101, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        // Well past the old 1.28E07 full mark: the pad still fills it towards its capacity.
        double before = JumperBattery.CAPACITY * 0.6;
        jumper.setBattery(before);
        for (int i = 0; i < 60; i++) {
            // Each tick, the pad's DOWN-side storage is offered Integer.MAX_VALUE FE and takes
            // whatever it can accept, so it is topped up before every tick.
            pad.energyAt(Direction.DOWN).receiveEnergy(Integer.MAX_VALUE, false);
            TestStart.server().tick(1);
        }
        assertTrue(jumper.docked(), "the pad docks the jumper resting on it");
        assertTrue(jumper.battery() > before, "charged: " + jumper.battery());
        jumper.discard();
        player.discard();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
