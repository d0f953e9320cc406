/*
 * Gives the wall candle bowl one of four horizontal facings and a matching outline. The outlines
 * are built once in a static block by turning boxes drawn for NORTH through
 * BrotherhoodCandles.box, then looked up by FACING in getShape.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A bowl of candles hung on a wall, facing into the room.
 */
public class BrotherhoodCandleBowlBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<BrotherhoodCandleBowlBlock> CODEC = simpleCodec(BrotherhoodCandleBowlBlock::new);

    /**
     * Keyed by Direction, but only the four horizontal directions are ever filled in.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // For EAST the bowl box x 4 to 12, z 6 to 14 becomes x 2 to 10, z 4 to 12, and the bracket
        // at z 14 to 16 becomes x 0 to 2, z 7 to 9, against the west face.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // The bowl (y 3 to 8) stands out from the wall on a bracket that reaches back to it.
            SHAPES.put(facing, Shapes.or(
                    BrotherhoodCandles.box(4, 3, 6, 12, 8, 14, facing),
                    BrotherhoodCandles.box(7, 1, 14, 9, 6, 16, facing)));
        }
    }

    public BrotherhoodCandleBowlBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The bowl faces the placing player, its back to the wall behind it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING from HorizontalDirectionalBlock holds only the four horizontal directions, all
        // filled in the static block, so this lookup always finds a shape.
        return SHAPES.get(state.getValue(FACING));
    }
}
