// Part of the stand-in for the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    private final StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>();
    private final BlockState defaultState = new BlockState();

    public BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
}
