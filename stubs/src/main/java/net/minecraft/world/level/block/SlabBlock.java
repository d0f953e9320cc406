// Part of the stand-in for the game.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    protected static final VoxelShape BOTTOM_AABB = Block.box(0, 0, 0, 16, 8, 16);
    protected static final VoxelShape TOP_AABB = Block.box(0, 8, 0, 16, 16, 16);

    public SlabBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends SlabBlock> codec() { return simpleCodec(SlabBlock::new); }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) { return state.getValue(TYPE) != SlabType.DOUBLE; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TYPE, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(TYPE)) {
            case DOUBLE -> Shapes.block();
            case TOP -> TOP_AABB;
            default -> BOTTOM_AABB;
        };
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState existing = context.getLevel().getBlockState(pos);
        if (existing.is(this)) return existing.setValue(TYPE, SlabType.DOUBLE).setValue(WATERLOGGED, false);
        boolean water = context.getLevel().getFluidState(pos).getType() == Fluids.WATER;
        BlockState state = defaultBlockState().setValue(TYPE, SlabType.BOTTOM).setValue(WATERLOGGED, water);
        Direction face = context.getClickedFace();
        return face != Direction.DOWN && (face == Direction.UP || context.getClickLocation().y - pos.getY() <= 0.5)
                ? state : state.setValue(TYPE, SlabType.TOP);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        ItemStack stack = context.getItemInHand();
        SlabType type = state.getValue(TYPE);
        if (type == SlabType.DOUBLE || !stack.is(asItem())) return false;
        if (!context.replacingClickedOnBlock()) return true;
        boolean upperHalf = context.getClickLocation().y - context.getClickedPos().getY() > 0.5;
        Direction face = context.getClickedFace();
        return type == SlabType.BOTTOM ? face == Direction.UP || upperHalf && face.getAxis().isHorizontal()
                : face == Direction.DOWN || !upperHalf && face.getAxis().isHorizontal();
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    /**
     * Unlike the game's slab, this class does not implement SimpleWaterloggedBlock, so it has no
     * placeLiquid or pickupBlock to set or clear WATERLOGGED.
     */
    public boolean canPlaceLiquid(@Nullable Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return state.getValue(TYPE) != SlabType.DOUBLE && !state.getValue(WATERLOGGED) && fluid == Fluids.WATER;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // The game's slab first schedules a water tick here when WATERLOGGED is true, while this
        // stub only defers to Block.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }
}
