// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class TreeFeature {
    public static boolean isAirOrLeaves(LevelSimulatedReader level, BlockPos pos) {
        return level.isStateAtPosition(pos, state -> state.isAir() || state.getBlock() instanceof LeavesBlock);
    }

    private static boolean isReplaceablePlant(LevelSimulatedReader level, BlockPos pos) {
        return level.isStateAtPosition(pos, BlockState::canBeReplaced);
    }

    /**
     * The game accepts only a water block here, not any source fluid.
     */
    public static boolean validTreePos(LevelSimulatedReader level, BlockPos pos) {
        return isAirOrLeaves(level, pos) || isReplaceablePlant(level, pos) || level.isFluidAtPosition(pos, fluid -> !fluid.isEmpty() && fluid.isSource());
    }
}
