package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.ZpmHubBaseBlockEntity;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The 2x2 base row under a ZPM hub. All four blocks are this block, told apart
 * by PART and laid out as the hub's parts are ({@link ZpmHubBlock#offset}); each
 * has its own block entity feeding the hub's charge down through its bottom face.
 * POWERED and PLUGGED are kept by the block entity.
 */
public class ZpmHubBaseBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Which of the four blocks of the base this is; 0 is the origin. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    /** Whether the hub above holds any charge. */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    /** Whether something below takes energy from this part. */
    public static final BooleanProperty PLUGGED = BooleanProperty.create("plugged");

    public ZpmHubBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0)
                .setValue(POWERED, false)
                .setValue(PLUGGED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ZpmHubBaseBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, POWERED, PLUGGED);
    }

    /** The origin part's position, whichever of the four was given. */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        return pos.subtract(ZpmHubBlock.offset(state.getValue(FACING), state.getValue(PART)));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockState above = level.getBlockState(context.getClickedPos().above());
        // Follow the facing of a hub above, as the hub follows a base below.
        Direction facing = above.getBlock() instanceof ZpmHubBlock
                ? above.getValue(ZpmHubBlock.FACING)
                : context.getHorizontalDirection().getOpposite();
        // The other three parts must be free and inside the border.
        for (int part = 1; part <= 3; part++) {
            BlockPos pos = context.getClickedPos().offset(ZpmHubBlock.offset(facing, part));
            if (!level.getWorldBorder().isWithinBounds(pos) || !level.getBlockState(pos).canBeReplaced(context)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        for (int part = 1; part <= 3; part++) {
            // Each part copies the origin's facing and differs only in PART.
            level.setBlock(pos.offset(ZpmHubBlock.offset(facing, part)), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock())) {
            BlockPos origin = origin(pos, state);
            // Breaking any part removes the other parts, without drops.
            Direction facing = state.getValue(FACING);
            for (int part = 0; part <= 3; part++) {
                BlockPos other = origin.offset(ZpmHubBlock.offset(facing, part));
                BlockState there = level.getBlockState(other);
                if (!other.equals(pos) && there.is(this) && there.getValue(FACING) == facing
                        && there.getValue(PART) == part) {
                    level.setBlock(other, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Every part ticks: each keeps its own flags, and part 0 pushes for the row.
        return level.isClientSide ? null
                : createTickerHelper(type, LanteaBlockEntities.ZPM_HUB_BASE.get(),
                        (world, pos, blockState, base) -> base.serverTick());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ZpmHubBaseBlockEntity(pos, state);
    }
}
