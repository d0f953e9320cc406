package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.core.hub.CableLike;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A single-slot block holding one power source module.
 *
 * Cables connect at the back and from below; the socket size shown towards
 * each of those sides is worked out from the shape of the neighbouring block.
 */
public class ZpmAdapterBlock extends BaseEntityBlock {
    /**
     * FACING only ever holds the four horizontal directions, so the back port is always
     * horizontal.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Socket size towards the neighbour at the back and below, from the width
     * of its touching face; 0 when that face is (nearly) full.
     */
    public static final IntegerProperty SOCKET_BACK = IntegerProperty.create("socket_back", 0, 7);
    /**
     * SOCKET_DOWN goes to 8 but SOCKET_BACK stops at 7. withSockets passes each property's top
     * value as the cap, and setValue throws on a value outside the property's range, so the caps
     * and ranges must change together.
     */
    public static final IntegerProperty SOCKET_DOWN = IntegerProperty.create("socket_down", 0, 8);

    /** Socket size used when no neighbouring shape touches the side. */
    private static final int SOCKET_USUAL = 7;

    /** How near a player has to be to get the cable hint. */
    private static final double TELL_RANGE = 8.0;

    // Collision boxes of the north-facing model.
    private static final AABB[] NORTH = {
            new AABB(0.585, 0.0, 0.173, 0.883, 0.710, 0.784),
            new AABB(0.117, 0.0, 0.173, 0.585, 0.625, 0.784),
            new AABB(0.216, 0.625, 0.330, 0.500, 1.000, 0.614),
            new AABB(0.270, 0.270, 0.774, 0.730, 0.730, 0.996),
    };
    /**
     * Only the four horizontal facings are filled, which covers every value FACING can take.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            // Each box is turned before being merged. optimize then runs once per facing rather
            // than after every or.
            for (AABB box : NORTH) shape = Shapes.or(shape, Shapes.create(turned(box, facing)));
            SHAPES.put(facing, shape.optimize());
        }
    }

    public ZpmAdapterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SOCKET_BACK, SOCKET_USUAL)
                .setValue(SOCKET_DOWN, SOCKET_USUAL));
    }

    /** Whether cables may connect on this side: the back and the bottom. */
    public static boolean isPort(BlockState state, @Nullable Direction side) {
        // UP is never a port. The back is the side opposite FACING, not FACING itself.
        return side == Direction.DOWN || side == state.getValue(FACING).getOpposite();
    }

    /**
     * The socket size towards the block next to a side, capped at {@code most}.
     *
     * The size follows the widest extent of the neighbour's face touching this
     * block: a neighbour with no touching face gets {@link #SOCKET_USUAL}, one
     * whose face is 15/16 wide or more gets 0, and anything else gets one more
     * than its width in sixteenths, but at least 4.
     */
    public static int socket(BlockGetter level, BlockPos pos, Direction side, int most) {
        BlockPos next = pos.relative(side);
        VoxelShape face = level.getBlockState(next).getShape(level, next).getFaceShape(side.getOpposite());
        // A neighbour with no face touching this side, such as air, gets the usual size, still
        // capped at most.
        if (face.isEmpty()) return Math.min(most, SOCKET_USUAL);
        AABB box = face.bounds();

        // Only the extent across the face counts, not how far the neighbour
        // reaches out along the side's axis.
        double across = 0.0;
        // The axis along side is skipped. The larger of the other two spans counts, so a face 4/16
        // by 10/16 counts as 10/16.
        for (Direction.Axis axis : Direction.Axis.values()) if (axis != side.getAxis()) {
            across = Math.max(across, box.max(axis) - box.min(axis));
        }
        // A width of 0.5625 gives 9.0 - 0.0001, which ceils to 9. A width that comes out as
        // 0.5625000001 still gives 9, not 10.
        int cable = (int) Math.ceil(across * 16.0 - 0.0001);  // so 9/16 ceils as 9, however it came out of the float
        // At 15/16 wide or more the neighbour covers the side, and 0 means no socket is shown. For
        // example, a 4/16 face gives 5, a 2/16 face gives 4, and a 9/16 face gives min(most, 10).
        if (cable >= 15) return 0;

        // One wider than the cable itself, and never smaller than 4.
        return Math.min(most, Math.max(4, cable + 1));
    }

    /** The same state with both sockets sized for the neighbours at pos. */
    public static BlockState withSockets(BlockState state, BlockGetter level, BlockPos pos) {
        Direction back = state.getValue(FACING).getOpposite();
        // Capped at SOCKET_USUAL for the back and one more for below, matching the 0..7 and 0..8
        // ranges.
        return state.setValue(SOCKET_BACK, socket(level, pos, back, SOCKET_USUAL))
                .setValue(SOCKET_DOWN, socket(level, pos, Direction.DOWN, SOCKET_USUAL + 1));
    }

    /** Updates the socket sizes when the neighbours call for different ones. */
    public static void refreshSockets(Level level, BlockPos pos, BlockState state) {
        BlockState sized = withSockets(state, level, pos);
        // setValue returns the same state instance when nothing changes, so the reference check
        // skips the write. UPDATE_CLIENTS alone sends the change to clients without notifying
        // neighbours again.
        if (sized != state) level.setBlock(pos, sized, Block.UPDATE_CLIENTS);
    }

    /** Whether the block next to a side is cable-like, judged by its registry path. */
    private static boolean cableAt(Level level, BlockPos pos, Direction side) {
        // Only the path counts, so blocks from any namespace with a matching path are taken as
        // cables.
        return CableLike.is(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.relative(side)).getBlock()).getPath());
    }

    private static void tell(@Nullable Player player) {
        if (player != null) player.displayClientMessage(Component.translatable(
                "lantea.zpm_adapter.cable_back_or_below").withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Hints go only to a player, and only from the server side.
        if (level.isClientSide || !(placer instanceof Player player)) return;
        for (Direction side : Direction.values()) {
            // Stops at the first non-port side with a cable, so one placement shows at most one
            // hint.
            if (!isPort(state, side) && cableAt(level, pos, side)) {
                tell(player);
                break;
            }
        }
    }

    /** Resizes the sockets and hints a nearby player when a cable touches a side that does not connect. */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {
        // Sockets are resized on every neighbour change, before the cable check, whichever side
        // changed.
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        if (level.isClientSide) return;
        refreshSockets(level, pos, state);
        // fromDelta gives null for anything but a unit step, so an update from a non-adjacent
        // position is not hinted.
        Direction side = Direction.fromDelta(from.getX() - pos.getX(), from.getY() - pos.getY(), from.getZ() - pos.getZ());
        if (side == null || isPort(state, side)) return;
        if (!cableAt(level, pos, side)) return;
        // The hint goes to the nearest player within 8 blocks of the block's centre, whether or
        // not that player caused the change.
        tell(level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, TELL_RANGE, false));
    }

    /** Rotates a box of the north-facing model to the given facing. */
    static AABB turned(AABB box, Direction facing) {
        // Mins and maxes are swapped where an axis flips, so each box keeps min <= max. Facing
        // EAST, x 0.585..0.883 and z 0.173..0.784 become x 0.216..0.827 and z 0.585..0.883.
        return switch (facing) {
            case SOUTH -> new AABB(1 - box.maxX, box.minY, 1 - box.maxZ, 1 - box.minX, box.maxY, 1 - box.minZ);
            case EAST -> new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX);
            case WEST -> new AABB(box.minZ, box.minY, 1 - box.maxX, box.maxZ, box.maxY, 1 - box.minX);
            default -> box;
        };
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ZpmAdapterBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SOCKET_BACK, SOCKET_DOWN);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player.
        return withSockets(
                defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()),
                context.getLevel(), context.getClickedPos());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it amounts to for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return Uses.of(use(level, pos, player, hand));
    }

    private InteractionResult use(Level level, BlockPos pos, Player player, InteractionHand hand) {
        // Without this block's entity the click falls through to other handling.
        if (!(level.getBlockEntity(pos) instanceof ZpmAdapterBlockEntity box)) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);

        if (PowerSources.accepts(held)) {
            // Checked before the client-side return, so both sides agree on PASS when a module is
            // already held.
            if (!box.module().isEmpty()) return InteractionResult.PASS; // only one module fits
            if (level.isClientSide) return InteractionResult.SUCCESS;
            // The held stack shrinks only when insert accepted it, and never in creative mode.
            if (box.insert(held) && !player.getAbilities().instabuild) held.shrink(1);
            return InteractionResult.CONSUME;
        }

        // Requiring the main hand means an empty off-hand cannot raise or take the module while
        // the main hand holds something else.
        if (hand == InteractionHand.MAIN_HAND && held.isEmpty() && !box.module().isEmpty()) {
            if (level.isClientSide) return InteractionResult.SUCCESS;
            // The first click raises the module, the second takes it out.
            if (box.raised()) player.getInventory().placeItemBackInInventory(box.take());
            else box.raise();
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Drops the held module when the block is replaced by another. */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change to a state of this same block, such as a socket resize through setBlock, must
        // not drop the module.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof ZpmAdapterBlockEntity box) box.dropModule();
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the block entity; clients get no ticker.
        return level.isClientSide ? null : createTickerHelper(type, LanteaBlockEntities.ZPM_ADAPTER.get(),
                (world, pos, blockState, box) -> box.serverTick());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ZpmAdapterBlockEntity(pos, state);
    }
}
