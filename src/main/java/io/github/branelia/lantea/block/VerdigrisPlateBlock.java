/*
 * Plate block whose stack position and patina variant are computed from the surrounding world,
 * both when it is placed and whenever a block above or below changes. Both values come from the
 * Stacked helpers, with this block passed in as the block being stacked.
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A verdigris plate that tracks its place in a vertical stack and shows one of four
 * patina looks.
 */
public class VerdigrisPlateBlock extends Block {
    private static final MapCodec<VerdigrisPlateBlock> CODEC = simpleCodec(VerdigrisPlateBlock::new);

    /**
     * Which of four patina looks the block shows.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 3);

    public VerdigrisPlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SINGLE and variant 0 are only the registered default; placement replaces both right
        // away.
        registerDefaultState(stateDefinition.any()
                .setValue(Stacked.PART, Stacked.Part.SINGLE)
                .setValue(VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(Stacked.PART, VARIANT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placement and neighbour updates share one computation, so a block looks the same however
        // it reached its state.
        return shaped(context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only neighbours above or below recompute the state; a horizontal neighbour change keeps
        // the current one.
        return direction.getAxis().isVertical() ? shaped(level, pos) : state;
    }

    private BlockState shaped(BlockGetter level, BlockPos pos) {
        // Starts from the default state each time so that no earlier value survives. The 4 matches
        // the four VARIANT values, 0 to 3.
        return defaultBlockState()
                .setValue(Stacked.PART, Stacked.part(level, pos, this))
                .setValue(VARIANT, Stacked.look(level, pos, this, 4));
    }
}
