package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.chair.ChairSocket;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The control chair. A wide chair fills a 3x3 footprint around its middle part; a standard chair fills a
 * 2x2 footprint from part 0.
 *
 * <p>Each block stores its footprint slot in {@link #PART} and the footprint size in {@link #WIDE}. On a
 * standard chair, parts 0..3 step bit 0 toward the facing's counter-clockwise side and bit 1 backward; on a
 * wide chair, parts 0..8 are {@code across + 1 + 3 * (ahead + 1)} with the middle at {@link #MIDDLE}.
 * {@code wide} decides which decoding is in force, and each part derives the origin (the block entity,
 * the seat, the axis) from it.
 *
 * <p>The block is deliberately thin; the logic is in {@link ControlChairBlockEntity}.
 */
public class ControlChairBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Footprint slot: 0..3 on a standard chair, 0..8 on a wide one, middle = {@link #MIDDLE}. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    /** Whether this is the 3x3 chair. Stamped per part: it alone decides how {@link #PART} decodes. */
    public static final BooleanProperty WIDE = BooleanProperty.create("wide");
    /** The socket reading from the block below the origin part; 0 on every other part. */
    public static final IntegerProperty SOCKET_DOWN = IntegerProperty.create("socket_down", 0, 8);

    /** The origin part of a wide chair - the middle of its 3x3 footprint. */
    public static final int MIDDLE = 4;
    /** Where the module pedestal sits on a wide chair, in chair-local units ahead of and to the right of
     *  the middle. */
    public static final double SOCKET_FRONT = ChairSocket.FRONT;
    public static final double SOCKET_RIGHT = ChairSocket.RIGHT;

    /** The wide chair's part the module pedestal stands on. */
    public static final int SOCKET_PART = (int) Math.round(SOCKET_RIGHT) + 1
            + 3 * ((int) Math.round(SOCKET_FRONT) + 1);

    /** Half the width of the raised module's box. */
    private static final double MODULE_HALF = 0.095;
    /** How far from the pedestal a click still counts as on the panel. */
    private static final double SOCKET_REACH = 0.2;

    /** Height of the dais's top surface. */
    public static final double DAIS_TOP = 0.25;
    /** Distance from the middle to the dais's far corners, in blocks. */
    private static final double DAIS_CORNER = 1.5;
    /** Strips per block when approximating the dais outline. */
    private static final int DAIS_CELLS = 16;

    /** Height of a standard chair's base plate, in pixels. */
    private static final double PLATFORM = 2.0;
    /** Side of a standard chair's upright box in each block, in pixels. */
    private static final double CHAIR = 7.5;

    /**
     * Built once per state in the constructor so shape queries are map lookups. The standard slots
     * 4..8 have no entry.
     */
    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();
    /**
     * Only wide states at SOCKET_PART get an entry.
     */
    private final Map<BlockState, VoxelShape> raisedShapes = new HashMap<>();

    public ControlChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0)
                .setValue(WIDE, false));
        for (BlockState state : stateDefinition.getPossibleStates()) {
            int part = state.getValue(PART);
            if (state.getValue(WIDE)) {
                shapes.put(state, wideShapeOf(state.getValue(FACING), part));
                // A raised module adds its box above the pedestal on the part that holds it.
                if (part == SOCKET_PART) {
                    raisedShapes.put(state, Shapes.or(shapes.get(state),
                            chairBox(state.getValue(FACING), 1, 1,
                                    SOCKET_RIGHT - MODULE_HALF, SOCKET_RIGHT + MODULE_HALF,
                                    SOCKET_FRONT - MODULE_HALF, SOCKET_FRONT + MODULE_HALF,
                                    DAIS_TOP, 0.54)).optimize());
                }
            } else if (part <= 3) {
                // Standard parts are 0..3; higher slots only exist on a wide chair.
                shapes.put(state, shapeOf(state.getValue(FACING), part));
            }
        }
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ControlChairBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every part carries SOCKET_DOWN, though only the origin's ever leaves 0.
        builder.add(FACING, PART, WIDE, SOCKET_DOWN);
    }

    /** The block's offset inside a standard (2x2) footprint: bit 0 steps toward the facing's
     * counter-clockwise side, bit 1 steps backward. */
    public static BlockPos offset(Direction facing, int part) {
        // Facing NORTH, the counter-clockwise side is WEST and back is SOUTH, so part 3 sits at
        // (-1, 0, 1).
        Direction right = facing.getCounterClockWise();
        Direction back = facing.getOpposite();
        BlockPos offset = BlockPos.ZERO;
        if (part == 1 || part == 3) {
            offset = offset.relative(right);
        }
        if (part == 2 || part == 3) {
            offset = offset.relative(back);
        }
        return offset;
    }

    /** The block's offset from the middle of a wide (3x3) footprint: {@code part % 3 - 1} steps to the
     * right, {@code part / 3 - 1} steps ahead. */
    public static BlockPos wideOffset(Direction facing, int part) {
        // Facing NORTH, right is EAST: part 0 is (-1, 0, 1), one left and one behind, and part 8
        // is (1, 0, -1), one right and one ahead. Part 4 is always (0, 0, 0).
        Direction right = facing.getClockWise();
        int x = part % 3 - 1;
        int z = part / 3 - 1;
        return new BlockPos(right.getStepX() * x + facing.getStepX() * z, 0,
                right.getStepZ() * x + facing.getStepZ() * z);
    }

    /** {@code true} for a wide (3x3) chair - decides which way {@link #PART} decodes. */
    public static boolean wide(BlockState state) { return state.getValue(WIDE); }

    /** The state with {@link #SOCKET_DOWN} read from the block below; only the origin part reads it, every
     * other part gets 0. */
    public static BlockState withSocket(BlockState state, BlockGetter level, BlockPos pos) {
        // The reading must fall in SOCKET_DOWN's 0..8 range, since setValue throws on a value the
        // property does not allow.
        return state.setValue(SOCKET_DOWN,
                state.getValue(PART) == originPart(state)
                        ? ZpmAdapterBlock.socket(level, pos, Direction.DOWN, 8) : 0);
    }

    /** {@link #withSocket}, written back only if something changed. */
    public static void refreshSocket(Level level, BlockPos pos, BlockState state) {
        // Guards against states of other blocks; setValue throws on a property the state lacks.
        if (!state.hasProperty(SOCKET_DOWN)) {
            return;
        }
        BlockState fresh = withSocket(state, level, pos);
        // Block states are shared instances and setValue returns the same one when nothing
        // changes, so identity shows whether anything changed. UPDATE_CLIENTS syncs clients
        // without notifying neighbours again.
        if (fresh != state) {
            level.setBlock(pos, fresh, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        // Only the block below feeds SOCKET_DOWN, and only the server writes it.
        if (!level.isClientSide && fromPos.equals(pos.below())) {
            refreshSocket(level, pos, state);
        }
    }

    /** The part that carries the block entity - the 3x3 middle on a wide chair, part 0 on a standard
     * one. One place, so the count, the ticker and the logic can never disagree. */
    public static int originPart(BlockState state) { return wide(state) ? MIDDLE : 0; }

    /** How many parts the footprint has to write and tear down. */
    public static int parts(BlockState state) { return wide(state) ? 9 : 4; }

    /** The part's footprint offset, whichever width the footprint is. */
    public static BlockPos partOffset(BlockState state, int part) {
        // Both decodings give the origin part a zero offset: part 0 in a standard footprint,
        // MIDDLE in a wide one. That is what lets origin() and setPlacedBy add or subtract offsets
        // from whichever part they hold.
        return wide(state) ? wideOffset(state.getValue(FACING), part)
                : offset(state.getValue(FACING), part);
    }

    /** The block entity's part's position, derived from the clicked part and its offset. */
    public static BlockPos origin(BlockPos clickedPos, BlockState state) {
        // A wide part 8 facing NORTH at (10, 64, 10) has offset (1, 0, -1), giving the origin (9,
        // 64, 11).
        return clickedPos.subtract(partOffset(state, state.getValue(PART)));
    }

    /**
     * The seat centre of a standard chair, local to the origin block: the shared corner of its 2x2
     * footprint. Static so the seat entity, which knows the facing and not the blockstate, can build the
     * same centre.
     */
    public static Vec3 centre(Direction facing) {
        // Facing NORTH the corner block is (-1, 0, 1), giving (0.0, 0.0, 1.0): the origin block's
        // south-west corner, which all four parts share.
        BlockPos corner = offset(facing, 3);
        return new Vec3(0.5 + corner.getX() * 0.5, 0.0, 0.5 + corner.getZ() * 0.5);
    }

    /** The seat centre for this chair, local to the origin block - the middle of the origin block on a wide
     * chair, the footprint corner on a standard one. */
    public static Vec3 centre(BlockState state) {
        return wide(state) ? new Vec3(0.5, 0.0, 0.5) : centre(state.getValue(FACING));
    }

    /** The module pedestal's position relative to a wide chair's axis, at dais height. */
    public static Vec3 socket(Direction facing) {
        // Facing NORTH this is x = SOCKET_RIGHT, z = -SOCKET_FRONT.
        Direction right = facing.getClockWise();
        return new Vec3(facing.getStepX() * SOCKET_FRONT + right.getStepX() * SOCKET_RIGHT, DAIS_TOP,
                facing.getStepZ() * SOCKET_FRONT + right.getStepZ() * SOCKET_RIGHT);
    }

    private static VoxelShape wideShapeOf(Direction facing, int part) {
        int x = part % 3 - 1;
        int z = part / 3 - 1;
        VoxelShape shape = Shapes.empty();
        // The dais is not square: build it from strips, one column of cells at a time, covering the
        // runs of cells that lie on it.
        double cell = 1.0 / DAIS_CELLS;
        for (int column = 0; column < DAIS_CELLS; column++) {
            // u is this column's centre in blocks from the middle block's centre. For the middle
            // part (x = 0), column 0 gives u = -0.5 + 0.5 / 16 = -0.46875.
            double u = x - 0.5 + (column + 0.5) * cell;
            // -1 means no run is open.
            int run = -1;
            // row runs one past the last cell, and that extra step counts as outside, so a run
            // that reaches the far edge is still closed and added.
            for (int row = 0; row <= DAIS_CELLS; row++) {
                boolean inside = row < DAIS_CELLS && inDais(u, z - 0.5 + (row + 0.5) * cell);
                if (inside && run < 0) {
                    run = row;
                } else if (!inside && run >= 0) {
                    shape = Shapes.or(shape, chairBox(facing, x, z,
                            u - cell / 2, u + cell / 2,
                            z - 0.5 + run * cell, z - 0.5 + row * cell,
                            0.0, DAIS_TOP));
                    run = -1;
                }
            }
        }
        // The chair on top of the dais, then the raised box behind it.
        shape = Shapes.or(shape, chairBox(facing, x, z, -0.52, 0.52, -0.575, 0.55, DAIS_TOP, 1.2));
        // This box spans v from -0.68 to -0.38, so on the middle part it covers -0.5..-0.38 and
        // the rest falls into the row behind.
        shape = Shapes.or(shape, chairBox(facing, x, z, -0.38, 0.38, -0.68, -0.38, 1.2, 1.5));
        return shape.optimize();
    }

    /** On or inside the hexagonal dais, in blocks measured from the middle block's centre. */
    private static boolean inDais(double u, double v) {
        // The hexagon points ahead and behind. Its tips sit 1.5 blocks from the middle's centre,
        // on the footprint's edge, and its flat sides sit at |u| = 1.5 * sqrt(3) / 2, about 1.299,
        // where the allowed |v| has shrunk to 1.5 - 0.75 = 0.75.
        double sideSlope = DAIS_CORNER * Math.sqrt(3.0) / 2.0;
        return Math.abs(u) <= sideSlope && Math.abs(v) <= DAIS_CORNER - Math.abs(u) / Math.sqrt(3.0);
    }

    /** A box drawn in chair-local coordinates - +u toward the chair's right, +v the way it faces - clipped
     * to the given part's block and mapped into that block's coordinates. */
    private static VoxelShape chairBox(Direction facing, int x, int z,
                                       double u0, double u1, double v0, double v1, double y0, double y1) {
        // Clip to this part's block: part column x covers u from x - 0.5 to x + 0.5, and row z
        // likewise covers v. A box that misses the block yields an empty shape.
        u0 = Math.max(u0, x - 0.5);
        u1 = Math.min(u1, x + 0.5);
        v0 = Math.max(v0, z - 0.5);
        v1 = Math.min(v1, z + 0.5);
        if (u0 >= u1 || v0 >= v1) {
            return Shapes.empty();
        }
        Direction right = facing.getClockWise();
        // Clipped corners always land inside 0..1, so these inverted starting bounds are replaced
        // by the first corner.
        double minX = 1.0;
        double maxX = 0.0;
        double minZ = 1.0;
        double maxZ = 0.0;
        for (double u : new double[] {u0, u1}) {
            for (double v : new double[] {v0, v1}) {
                // Facing NORTH, right is EAST, so px = 0.5 + (u - x) and pz = 0.5 - (v - z), and
                // chair-forward maps to -z. Rotation can swap or flip axes, hence the min and max
                // over all four corners.
                double px = 0.5 + (u - x) * right.getStepX() + (v - z) * facing.getStepX();
                double pz = 0.5 + (u - x) * right.getStepZ() + (v - z) * facing.getStepZ();
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
                minZ = Math.min(minZ, pz);
                maxZ = Math.max(maxZ, pz);
            }
        }
        return Shapes.box(minX, y0, minZ, maxX, y1, maxZ);
    }

    private static VoxelShape shapeOf(Direction facing, int part) {
        // A base plate under the whole block, and the chair's upright in the corner that faces the
        // footprint's centre.
        BlockPos origin = offset(facing, 3);
        BlockPos own = offset(facing, part);
        // The corner here is offset(facing, 3), the far block, not the origin part, and dx, dz
        // point from this block toward the shared corner. Facing NORTH that corner is (-1, 0, 1):
        // part 0 gets dx = -1, dz = 1, so the upright is at x 0..7.5, z 8.5..16, and part 3 gets
        // dx = 1, dz = -1, so it is at x 8.5..16, z 0..7.5.
        int dx = origin.getX() - 2 * own.getX();
        int dz = origin.getZ() - 2 * own.getZ();
        double x0 = dx > 0 ? 8.5 : 0.0;
        double z0 = dz > 0 ? 8.5 : 0.0;
        return Shapes.or(Block.box(0, 0, 0, 16, PLATFORM, 16),
                Block.box(x0, PLATFORM, z0, x0 + CHAIR, 16, z0 + CHAIR));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face back toward the player, and claim the whole 3x3 footprint or nothing.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        // Every wide slot must be inside the world border and replaceable. Returning null cancels
        // the placement.
        for (int part = 0; part < 9; part++) {
            BlockPos pos = context.getClickedPos().offset(wideOffset(facing, part));
            // The middle is the clicked position, where the chair itself goes.
            if (part != MIDDLE && (!level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context))) {
                return null;
            }
        }
        // Placement here only ever makes a wide chair, with its origin at the clicked position.
        return withSocket(defaultBlockState().setValue(FACING, facing).setValue(WIDE, true)
                .setValue(PART, MIDDLE), level, context.getClickedPos());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) {
            return;
        }
        // Fill in the rest of the footprint; only the origin part reads its socket.
        for (int part = 0; part < parts(state); part++) {
            if (part != originPart(state)) {
                level.setBlock(pos.offset(partOffset(state, part)),
                        state.setValue(PART, part).setValue(SOCKET_DOWN, 0), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking any other part breaks the origin, which drops the item outside creative.
        BlockPos origin = origin(pos, state);
        // Destroying the origin tears down the rest through onRemove. This is skipped on the
        // client, when this block is the origin, and when the origin is already gone.
        if (!level.isClientSide && !origin.equals(pos) && level.getBlockState(origin).is(this)) {
            level.destroyBlock(origin, !player.isCreative(), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a change of block tears the chair down. A state-only change, such as refreshSocket
        // rewriting SOCKET_DOWN, keeps the same block and must not clear the footprint.
        if (!state.is(newState.getBlock())) {
            // The module is dropped before super.onRemove, which removes the block entity along
            // with the block. Only the origin has a block entity, so only its removal drops or
            // unlinks.
            if (level.getBlockEntity(pos) instanceof ControlChairBlockEntity chair && chair.holdsModule()) {
                // A held module drops with the chair.
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        chair.takeModule());
            }
            if (level.getBlockEntity(pos) instanceof ControlChairBlockEntity chair && chair.launchPad() != null) {
                DroneLaunchPadBlock.link(level, chair.launchPad(), false);
            }
            BlockPos origin = origin(pos, state);
            Direction facing = state.getValue(FACING);
            for (int part = 0; part < parts(state); part++) {
                BlockPos other = origin.offset(partOffset(state, part));
                BlockState there = level.getBlockState(other);
                // Only a block that is this chair with the same facing, width and part number is
                // cleared, so a neighbouring chair whose blocks sit in these slots survives.
                if (!other.equals(pos) && there.is(this) && there.getValue(FACING) == facing
                        && there.getValue(WIDE) == state.getValue(WIDE)
                        && there.getValue(PART) == part) {
                    // Drops are suppressed on the other parts so the chair drops its item once,
                    // from the block being removed.
                    level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return Uses.of(use(state, level, pos, player, hand, hit));
    }

    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
                                  InteractionHand hand, BlockHitResult hit) {
        // The client only reports success, and the server makes every decision.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player.isPassenger()) {
            // A riding player can't use the chair.
            return InteractionResult.PASS;
        }
        BlockPos origin = origin(pos, state);
        if (level.getBlockEntity(origin) instanceof ControlChairBlockEntity chair) {
            ItemStack held = player.getItemInHand(hand);
            // Read before anything changes, so outOfSocket sees whether someone was seated at the
            // time of the click.
            boolean occupied = chair.rider().isPresent();
            Direction facing = state.getValue(FACING);
            Vec3 fromAxis = hit.getLocation().subtract(chair.axis());
            // On a wide chair the panel is the module pedestal; on a standard one it is the side opposite
            // the facing.
            boolean panel;
            if (wide(state)) {
                Vec3 rel = fromAxis.subtract(socket(facing));
                // Clicks near the pedestal and below the raised module's top count as the panel.
                panel = rel.horizontalDistance() < SOCKET_REACH
                        && fromAxis.y < 0.5900000000000001;
                // Clicks on the bare dais do nothing unless they insert a power source.
                if (!panel && fromAxis.y < DAIS_TOP + 0.001 && !PowerSources.accepts(held)) {
                    return InteractionResult.PASS;
                }
            } else {
                // Positive when the click lies more than 0.1 blocks behind the axis, measured
                // along the direction opposite the facing.
                panel = fromAxis.x * -facing.getStepX() + fromAxis.z * -facing.getStepZ() > 0.1;
            }
            // A power source held on the panel skips this branch and is inserted below.
            if (panel && !PowerSources.accepts(held)) {
                // Only an empty main hand works the module, so the off-hand pass of the same click
                // returns PASS.
                if (hand == InteractionHand.MAIN_HAND && held.isEmpty()) {
                    if (!chair.holdsModule()) {
                        player.displayClientMessage(Component.translatable("lantea.control_chair.panel_empty"), true);
                    } else {
                        outOfSocket(chair, player, occupied);
                    }
                    return InteractionResult.CONSUME;
                }
                return InteractionResult.PASS;
            }
            if (PowerSources.accepts(held)) {
                if (chair.insert(held)) {
                    // Creative players keep the item.
                    if (!player.getAbilities().instabuild) {
                        held.shrink(1);
                    }
                } else {
                    player.displayClientMessage(Component.translatable("lantea.control_chair.module_present"), true);
                }
                return InteractionResult.CONSUME;
            }
            if (player.isSecondaryUseActive() && held.isEmpty()) {
                // Sneaking with an empty hand works the module instead of sitting down.
                if (chair.holdsModule()) {
                    outOfSocket(chair, player, occupied);
                }
                return InteractionResult.CONSUME;
            }
            if (occupied) {
                player.displayClientMessage(Component.translatable("lantea.control_chair.occupied"), true);
                return InteractionResult.CONSUME;
            }
            ControlChairSeat seat = LanteaEntities.CONTROL_CHAIR_SEAT.get().create(level);
            // create may return null, and the click is still consumed.
            if (seat == null) {
                return InteractionResult.CONSUME;
            }
            seat.sitOn(origin, chair.axis(), chair.seatYaw());
            level.addFreshEntity(seat);
            player.startRiding(seat);
            chair.handOverStore();
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Takes a raised module into the player's inventory, or raises a seated one while nobody is in the
     * chair. The argument is whether anybody is in the chair. */
    private static void outOfSocket(ControlChairBlockEntity chair, Player player, boolean occupied) {
        // A raised module goes to the inventory. A seated one is raised only if nobody is in the
        // chair; otherwise nothing happens.
        if (chair.moduleRaised()) {
            player.getInventory().placeItemBackInInventory(chair.takeModule());
        } else if (!occupied) {
            chair.raiseModule();
        }
    }

    /**
     * The ticker runs on the server only, and only on the origin part. createTickerHelper returns
     * null when the type is not the chair's.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the block entity part ticks.
        return !level.isClientSide && state.getValue(PART) == originPart(state)
                ? createTickerHelper(type, LanteaBlockEntities.CONTROL_CHAIR.get(),
                (tickerLevel, tickerPos, tickerState, blockEntity) -> blockEntity.serverTick())
                : null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A raised module adds its box to the outline, but not to the collision shape.
        VoxelShape raised = raisedShapes.get(state);
        // The module's state lives on the origin's block entity, so this part looks it up there.
        // Only states with a raised shape, the wide SOCKET_PART, do the lookup.
        if (raised != null && level.getBlockEntity(origin(pos, state)) instanceof ControlChairBlockEntity chair
                && chair.moduleRaised()) {
            return raised;
        }
        // States with no precomputed shape, the standard slots above 3, fall back to a full block.
        return shapes.getOrDefault(state, Shapes.block());
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // The raised module is left out, so it never blocks movement.
        return shapes.getOrDefault(state, Shapes.block());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * The other parts carry no block entity, so every lookup goes through origin().
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the block entity part carries the logic.
        return state.getValue(PART) == originPart(state) ? new ControlChairBlockEntity(pos, state) : null;
    }
}
