/*
 * Recomputes a single column-part property from the surrounding level when the block is placed and
 * again whenever a block above or below it changes. Both paths go through shaped, which asks
 * Stacked.part for the value at this position, passing this block as the kind to look for.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * The ancient pilaster: a stackable column whose part follows the pilasters directly above and below it.
 */
public class AncientPilasterBlock extends Block {

    private static final MapCodec<AncientPilasterBlock> CODEC = simpleCodec(AncientPilasterBlock::new);

    public AncientPilasterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SINGLE is only a starting value; getStateForPlacement replaces it at once with the part
        // computed for the actual position.
        registerDefaultState(stateDefinition.any().setValue(Stacked.PART, Stacked.Part.SINGLE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Stacked.PART);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return shaped(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only up or down neighbour updates trigger a recompute; changes to the sides return the
        // state unchanged.
        return direction.getAxis().isVertical() ? shaped(state, level, pos) : state;
    }

    /**
     * Protected so that subclasses can reuse the same part lookup.
     */
    protected BlockState shaped(BlockState state, BlockGetter level, BlockPos pos) {
        return state.setValue(Stacked.PART, Stacked.part(level, pos, this));
    }
}
