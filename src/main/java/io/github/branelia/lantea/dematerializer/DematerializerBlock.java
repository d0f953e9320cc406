/*
 * Provides a block that points along one of six ways and can have an adapter fitted, with its
 * buffer held in a DematerializerBlockEntity. Adapter items fit an adapter on the clicked face,
 * sneak-use with a bare hand takes it off, and any other use sends the buffer's contents to the
 * player. Whether an adapter is fitted decides comparator output and whether the block gives full
 * support. On breaking, playerWillDestroy first records on the block entity whether the buffer
 * goes into the drop, and onRemove then reads that record to decide whether the contents are lost.
 */
package io.github.branelia.lantea.dematerializer;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.dematerializer.AdapterRedstone;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DematerializerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * The adapter side starts as NONE; every adapter-dependent rule below asks only fitted() of
     * it.
     */
    public static final EnumProperty<AdapterSide> ADAPTER = EnumProperty.create("adapter", AdapterSide.class);

    /** The block is mined at the speed diamond ore would be. */
    private static final BlockState MINED_AS = Blocks.DIAMOND_ORE.defaultBlockState();

    /**
     * Sneak-use with a bare hand takes a fitted adapter off; otherwise the buffer's contents are
     * sent to the player.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Sneaking without an adapter fitted falls through to sending the buffer, as a plain use
        // does.
        if (player.isShiftKeyDown() && state.getValue(ADAPTER).fitted()) {
            // The change runs on the server only; both sides still report success, so the client
            // shows the interaction.
            if (!level.isClientSide) {
                DematerializerAdapterItem.takeOff(level, pos, state, player);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // A ServerPlayer exists only on the server, so nothing is sent from the client; entries()
        // may also drop ended entries and update the block first.
        if (player instanceof ServerPlayer server
                && level.getBlockEntity(pos) instanceof DematerializerBlockEntity be) {
            DematerializerNetwork.sendTo(server,
                    new DematerializerNetwork.BufferS2C(pos, be.mode(), be.entries()));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Any adapter item is fitted on the face that was clicked; other items get the default
        // behaviour.
        if (stack.getItem() instanceof DematerializerAdapterItem) {
            if (!level.isClientSide) {
                DematerializerAdapterItem.fit(level, pos, state, player, stack, hit.getDirection());
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    public DematerializerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing DOWN is only the default state; placement overwrites it with the clicked face.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN).setValue(ADAPTER, AdapterSide.NONE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(DematerializerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ADAPTER);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the way of the clicked face.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The outline for each facing. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Shapes for all six facings are built once, so getShape is only a map lookup.
        for (Direction way : Direction.values()) {
            // A thin, wider plate at the base and a narrower body over the rest of the block.
            SHAPES.put(way, Shapes.or(part(way, 0.200, 0.0, 0.045), part(way, 0.165, 0.045, 1.0)));
        }
    }

    /**
     * A box of the given half-width around the block's centre, running from {@code from} to
     * {@code to} along the given facing.
     */
    private static VoxelShape part(Direction way, double half, double from, double to) {
        // For example, part(UP, 0.200, 0.0, 0.045) gives lo 0.3 and hi 0.7, so the box runs from
        // (0.3, 0, 0.3) to (0.7, 0.045, 0.7).
        double lo = 0.5 - half;
        double hi = 0.5 + half;
        boolean up = way.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // Negative facings are mirrored: for DOWN the same plate gives a = 0.955 and b = 1.0, so
        // it sits at the top of the block.
        double a = up ? from : 1.0 - to;
        double b = up ? to : 1.0 - from;
        return switch (way.getAxis()) {
            case X -> Shapes.box(a, lo, lo, b, hi, hi);
            case Y -> Shapes.box(lo, a, lo, hi, b, hi);
            case Z -> Shapes.box(lo, lo, a, hi, hi, b);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /** With an adapter fitted the block gives full support on every face. */
    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Without an adapter the default support shape is used.
        return state.getValue(ADAPTER).fitted() ? Shapes.block() : super.getBlockSupportShape(state, level, pos);
    }

    /** Comparators read the buffer's size, only while an adapter is fitted. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return state.getValue(ADAPTER).fitted();
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // With no block entity at the position the output is 0.
        return level.getBlockEntity(pos) instanceof DematerializerBlockEntity be
                ? AdapterRedstone.comparator(be.buffer().size())
                : 0;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DematerializerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the type is the registered one, which is
        // what the casts in both lambdas rely on; the side is chosen once, when the ticker is
        // made.
        return createTickerHelper(type, Dematerializers.BLOCK_ENTITY.get(),
                level.isClientSide
                        ? (tickLevel, tickPos, tickState, be) ->
                                DematerializerBlockEntity.clientTick(tickLevel, tickPos, tickState, (DematerializerBlockEntity) be)
                        : (tickLevel, tickPos, tickState, be) ->
                                DematerializerBlockEntity.serverTick(tickLevel, tickPos, tickState, (DematerializerBlockEntity) be));
    }

    /** Drops whatever it is broken with. */
    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // Returns true for any player and any tool.
        return true;
    }

    /** Breaks as diamond ore would, scaled to this block's own hardness; unbreakable stays unbreakable. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A negative hardness marks the block as unbreakable, and progress 0 keeps it that way.
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0.0f) {
            return 0.0f;
        }
        // The progress of diamond ore is multiplied by diamond ore's hardness and divided by this
        // block's, so a block twice as hard as diamond ore breaks at half the rate.
        return MINED_AS.getDestroyProgress(player, level, pos) * MINED_AS.getDestroySpeed(level, pos) / hardness;
    }

    /** Records whether the buffer leaves in the dropped item: only when the block drops at all. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DematerializerBlockEntity dematerializer) {
            // In creative mode, or with block drops turned off, nothing is dropped, so the flag is
            // false and onRemove loses the contents.
            dematerializer.leaveAsItem(!player.getAbilities().instabuild && level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Loses the buffer's contents when the block goes, unless they left in the dropped item. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // A change that keeps the same block, such as a change of facing or adapter, passes this
        // check, so the buffer is lost only when the block itself is replaced, and only on the
        // server.
        if (!state.is(next.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof DematerializerBlockEntity dematerializer
                && !dematerializer.leavesAsItem()) {
            dematerializer.lose();
        }
        // The block entity must still be reachable when lose() runs, so the contents are handled
        // before super removes it.
        super.onRemove(state, level, pos, next, moved);
    }

    /** The Ender Dragon cannot destroy the block. */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Every other entity falls back to the default rule.
        return !(entity instanceof EnderDragon) && super.canEntityDestroy(state, level, pos, entity);
    }
}
