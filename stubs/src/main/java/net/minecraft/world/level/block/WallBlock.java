// Part of the stand-in for the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's wall, no placement or neighbour update sets the post or side properties, so
 * they stay as set; this class adds no post or side shapes.
 */
public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public WallBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(UP, true).setValue(NORTH_WALL, net.minecraft.world.level.block.state.properties.WallSide.NONE).setValue(EAST_WALL, net.minecraft.world.level.block.state.properties.WallSide.NONE).setValue(SOUTH_WALL, net.minecraft.world.level.block.state.properties.WallSide.NONE).setValue(WEST_WALL, net.minecraft.world.level.block.state.properties.WallSide.NONE).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends WallBlock> codec() { return simpleCodec(WallBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH_WALL, EAST_WALL, WEST_WALL, SOUTH_WALL, WATERLOGGED);
    }

    @Override
    protected net.minecraft.world.level.material.FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? net.minecraft.world.level.material.Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
