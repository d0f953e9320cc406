package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.registry.LanteaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * A verdigris plate slab whose patina look follows its position. Placed into a single
 * ancient script band slab, it becomes that slab's plate half.
 */
public class VerdigrisPlateSlabBlock extends SlabBlock {
    private static final MapCodec<VerdigrisPlateSlabBlock> CODEC = simpleCodec(VerdigrisPlateSlabBlock::new);

    public VerdigrisPlateSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VerdigrisPlateBlock.VARIANT, 0));
    }

    @Override
    public MapCodec<? extends SlabBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VerdigrisPlateBlock.VARIANT);
    }

    /**
     * A zero-to-three phase of the patina, read off the block's own position.
     */
    static int patina(BlockPos pos) {
        // This is a pure function of position, so recomputing it on every update never changes the
        // look. At (0,0,0) the hash stays 0 and the phase is 0.
        long h = pos.getX() * 73856093L ^ pos.getY() * 19349663L ^ pos.getZ() * 83492791L;
        h ^= h >>> 13;
        h *= 0x9e3779b97f4a7c15L;
        // The unsigned top 32 bits are never negative, and mod 4 keeps the result within VARIANT's
        // range of 0 to 3.
        return (int) Math.floorMod(h >>> 32, 4L);
    }

    /**
     * Whether a placement into this slab would fill its other half: never for a double
     * slab, always when the clicked block is not being replaced, otherwise decided by
     * the clicked face and which half of the block the click fell in.
     */
    static boolean fillsOtherHalf(BlockState state, BlockPlaceContext context) {
        SlabType type = state.getValue(SlabBlock.TYPE);
        if (type == SlabType.DOUBLE) {
            return false;
        }
        if (!context.replacingClickedOnBlock()) {
            return true;
        }
        // Whether the click fell in the upper half of the block.
        boolean upper = context.getClickLocation().y - context.getClickedPos().getY() > 0.5;
        Direction face = context.getClickedFace();
        // A bottom slab is completed by clicking its top face or a side in the upper half. A top
        // slab mirrors this with the bottom face and the lower half.
        return type == SlabType.BOTTOM
                ? face == Direction.UP || (upper && face.getAxis().isHorizontal())
                : face == Direction.DOWN || (!upper && face.getAxis().isHorizontal());
    }

    /**
     * An ancient script band slab in hand replaces this slab only when it would fill the
     * other half.
     */
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Any other item follows the normal slab replacement rules.
        if (context.getItemInHand().is(LanteaBlocks.ANCIENT_SCRIPT_BAND_SLAB.get().asItem())) {
            return fillsOtherHalf(state, context);
        }
        return super.canBeReplaced(state, context);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState there = context.getLevel().getBlockState(pos);
        // A single band slab here takes the plate as its other half.
        if (there.getBlock() instanceof AncientScriptBandSlabBlock && AncientScriptBandSlabBlock.single(there)) {
            // The band slab keeps its own state, gains the plate flag and this position's patina,
            // and always ends up not waterlogged.
            return there.setValue(AncientScriptBandSlabBlock.PLATE, true)
                    .setValue(VerdigrisPlateBlock.VARIANT, patina(pos))
                    .setValue(WATERLOGGED, false);
        }
        // Otherwise the vanilla slab placement, with the patina of this position.
        BlockState state = super.getStateForPlacement(context);
        // The normal slab placement may return null, and that null is passed on unchanged.
        return state == null ? null : state.setValue(VerdigrisPlateBlock.VARIANT, patina(pos));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // The patina is set again after every update so the state always shows this position's
        // look.
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos)
                .setValue(VerdigrisPlateBlock.VARIANT, patina(pos));
    }
}
