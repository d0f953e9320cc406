/*
 * Ledge slab with a horizontal facing and a LEG flag; placement turns it toward the placing player
 * with LEG left at its default false, and getShape picks a precomputed outline by LEG and facing.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A ledge slab that faces the player placing it, with or without a leg below.
 */
public class BrotherhoodLedgeBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<BrotherhoodLedgeBlock> CODEC = simpleCodec(BrotherhoodLedgeBlock::new);
    /** Whether the ledge stands on a leg. */
    public static final BooleanProperty LEG = BooleanProperty.create("leg");

    /**
     * Built once per horizontal facing in the static block; TOPS holds the slab alone, WITH_LEG
     * the slab plus leg.
     */
    private static final Map<Direction, VoxelShape> TOPS = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> WITH_LEG = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Pixel boxes passed with each facing to BrotherhoodCandles.box: the top spans y
            // 13..16 and z 3..16, the leg x 4..12, y 0..13, z 5..15, reaching the top's underside.
            VoxelShape top = BrotherhoodCandles.box(0, 13, 3, 16, 16, 16, facing);
            TOPS.put(facing, top);
            WITH_LEG.put(facing, Shapes.or(top,
                    BrotherhoodCandles.box(4, 0, 5, 12, 13, 15, facing)));
        }
    }

    public BrotherhoodLedgeBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(LEG, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEG);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is where the player looks; its opposite points back, so looking
        // north places a ledge facing south.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Choose the map by LEG first, then the shape by facing.
        return (state.getValue(LEG) ? WITH_LEG : TOPS).get(state.getValue(FACING));
    }
}
