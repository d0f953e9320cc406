/*
 * Wall panel with three switch lights; it hangs either on a sturdy wall or beside a door block,
 * and then its block state mirrors the Auto, Gene and Locked settings held by the nearest door's
 * block entity. Placement and survival both run mounted, which reads the block behind to pick
 * depth and side shift, and updateShape drops the panel once that pair no longer matches. On the
 * server a click is mapped by lightAt to a switch index. door finds the nearest master door block,
 * which stores the new value, and showOnPanels rewrites every nearby panel whose nearest master is
 * that same door.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.AtlantisDoorBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wall panel beside a door, with three switches stacked top to bottom:
 * Auto, Gene and Locked. On a panel tied to a door, flipping a switch changes
 * the door's setting and every panel of that door shows the new value; a
 * panel without a door only flips its own switch.
 */
public class AtlantisDoorPanelBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty AUTO = BooleanProperty.create("auto");
    public static final BooleanProperty GENE = BooleanProperty.create("gene");
    public static final BooleanProperty LOCKED = BooleanProperty.create("locked");
    /**
     * Indexed by the light number from lightAt, so index 0 is the top band (AUTO) and 2 the bottom
     * (LOCKED); the same index goes to the door entity's set call, so this order must match
     * LIGHTS.
     */
    private static final BooleanProperty[] SWITCHES = {AUTO, GENE, LOCKED};
    /** Whether the panel sits out from the wall by DEEP_BY. */
    public static final BooleanProperty DEEP = BooleanProperty.create("deep");
    /** Position along the wall: 0, 1 (centre) or 2. */
    public static final IntegerProperty SHIFT = IntegerProperty.create("shift", 0, 2);

    /** How far a deep panel sits out from the wall, in pixels. */
    private static final double DEEP_BY = 5.0;
    /** One notch along the wall, in pixels. */
    private static final double SHIFT_BY = 4.0;

    /** Switch bands (Y pixels), top to bottom. */
    private static final double[][] LIGHTS = {{10.4, 14.0}, {6.2, 9.8}, {2.0, 5.6}};
    /** Search reach between panels and doors, sideways and upwards. */
    private static final int REACH = 6;
    /**
     * door searches REACH_UP + 3 down and REACH_UP up from a panel, while showOnPanels searches
     * REACH_UP down and twice REACH_UP up from the master, so any panel whose door is found also
     * lies inside the refresh box.
     */
    private static final int REACH_UP = 4;

    /**
     * Six outlines per horizontal facing, indexed shift * 2 + deep, the same index getShape reads.
     */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape[] shapes = new VoxelShape[6]; // [shift 0..2][shallow, deep]
            for (int shift = 0; shift < 3; shift++) {
                for (int deep = 0; deep < 2; deep++) {
                    // Worked for NORTH: shift 0 shallow gives x 2..6.3, z 14..16; shift 2 gives x
                    // 10..14.3; deep adds 5 to z, giving 19..21, past the block edge toward the
                    // block behind.
                    double dx = (shift - 1) * SHIFT_BY;
                    double dz = deep * DEEP_BY;
                    shapes[shift * 2 + deep] = turned(new double[]{6 + dx, 1, 14 + dz, 10.3 + dx, 15, 16 + dz},
                            facing);
                }
            }
            SHAPES.put(facing, shapes);
        }
    }

    /** Turns a box given for NORTH to the given facing. */
    private static VoxelShape turned(double[] box, Direction facing) {
        double x0 = box[0], z0 = box[2], x1 = box[3], z1 = box[5];
        // Only x and z move, each listed so the minimum corner comes first. For example, the
        // centred shallow NORTH box x 6..10.3, z 14..16 turned EAST becomes x 0..2, z 6..10.3,
        // against the west face, which is the side behind an east-facing panel.
        double[] xz = switch (facing) {
            case SOUTH -> new double[]{16 - x1, 16 - z1, 16 - x0, 16 - z0};
            case EAST -> new double[]{16 - z1, x0, 16 - z0, x1};
            case WEST -> new double[]{z0, 16 - x1, z1, 16 - x0};
            default -> new double[]{x0, z0, x1, z1};
        };
        return Block.box(xz[0], box[1], xz[1], xz[2], box[4], xz[3]);
    }

    public AtlantisDoorPanelBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(AUTO, false).setValue(GENE, false).setValue(LOCKED, false)
                .setValue(DEEP, false).setValue(SHIFT, 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(AtlantisDoorPanelBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, AUTO, GENE, LOCKED, DEEP, SHIFT);
    }

    /** Which light a hit at this height in the block lands on, or -1 between them. */
    public static int lightAt(double yInBlock) {
        // Pixels from the bottom, with bands inclusive at both ends: a hit at 0.5 gives 8.0,
        // inside 6.2..9.8, so light 1 (Gene); 0.375 gives 6.0, in the gap above 5.6, so -1.
        double y = yInBlock * 16.0;
        for (int i = 0; i < LIGHTS.length; i++) {
            if (y >= LIGHTS[i][0] && y <= LIGHTS[i][1]) {
                return i;
            }
        }
        return -1;
    }

    public static BooleanProperty switchOf(int light) {
        // Expects 0 to 2; lightAt's -1 would throw ArrayIndexOutOfBoundsException, so callers must
        // check for it first.
        return SWITCHES[light];
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The panel faces out of the clicked face, so the clicked block is the one behind it; top
        // or bottom faces cancel placement.
        Direction facing = context.getClickedFace();
        if (!facing.getAxis().isHorizontal()) {
            return null;
        }
        BlockState state = mounted(this.defaultBlockState().setValue(FACING, facing),
                context.getLevel(), context.getClickedPos());
        if (state == null) {
            return null;
        }
        // A new panel copies the door's current settings rather than starting all off.
        BlockPos master = door(context.getLevel(), context.getClickedPos());
        if (master != null && context.getLevel().getBlockEntity(master) instanceof AtlantisDoorBlockEntity door) {
            state = shown(state, door);
        }
        return state;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // World hit Y minus block Y gives the height inside the block, 0 to 1.
        int light = lightAt(hit.getLocation().y - pos.getY());
        BlockPos master = door(level, pos);
        if (light < 0) {
            // A hit outside the switches works the door itself.
            if (master != null) {
                AtlantisDoorBlock.toggle(level, master, player);
            }
            return InteractionResult.CONSUME;
        }
        // The new value inverts this panel's own switch, and the door is set to that.
        boolean on = !state.getValue(SWITCHES[light]);
        if (master != null && level.getBlockEntity(master) instanceof AtlantisDoorBlockEntity door) {
            door.set(light, on); // the door holds the setting; all its panels show it
            showOnPanels(level, master, door);
        } else {
            // Without a door entity the switch lives only in this state; UPDATE_CLIENTS sends it
            // to clients without neighbour updates.
            level.setBlock(pos, state.setValue(SWITCHES[light], on), Block.UPDATE_CLIENTS);
        }
        return InteractionResult.CONSUME;
    }

    /** The state fitting the block behind the panel, or null if it cannot hang there. */
    @Nullable
    private static BlockState mounted(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing.getOpposite());
        BlockState wall = level.getBlockState(behind);
        if (wall.getBlock() instanceof AtlantisDoorBlock) {
            Direction doorFacing = wall.getValue(AtlantisDoorBlock.FACING);
            int px = wall.getValue(AtlantisDoorBlock.PX);
            // Only a door on the panel's axis qualifies, and never its PX 1 column.
            if (doorFacing.getAxis() == facing.getAxis() && px != 1) {
                AtlantisDoorBlock.Side side = wall.getValue(AtlantisDoorBlock.SIDE);
                double inset = facing == doorFacing ? 0.5 - side.front : 0.5 + side.back;
                boolean deep;
                // An inset of exactly 5/16 block (0.3125, DEEP_BY pixels) gives a deep panel and 0
                // a shallow one, each within 1e-6 to absorb rounding; any other inset refuses the
                // spot.
                if (Math.abs(inset * 16.0 - DEEP_BY) < 1.0e-6) {
                    deep = true;
                } else if (Math.abs(inset) < 1.0e-6) {
                    deep = false;
                } else {
                    return null; // neither depth the panel can sit at
                }
                // Shift the panel toward the outer edge of the door.
                Direction outward = px == 0 ? doorFacing.getClockWise() : doorFacing.getCounterClockWise();
                // Example: door and panel facing NORTH at PX 0 give outward EAST, NORTH's
                // clockwise, so shift 2 (x + 4 pixels); any other PX gives WEST and shift 0.
                int shift = outward == facing.getClockWise() ? 2 : 0;
                return state.setValue(DEEP, deep).setValue(SHIFT, shift);
            }
            return null;
        }
        if (wall.isFaceSturdy(level, behind, facing)) {
            return state.setValue(DEEP, false).setValue(SHIFT, 1); // on a plain wall: centred
        }
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState there = mounted(state, level, pos);
        // Survival needs the same depth and shift that placement chose, so a block behind that now
        // yields the other pair also drops the panel.
        return there != null && there.getValue(DEEP) == state.getValue(DEEP)
                && there.getValue(SHIFT).equals(state.getValue(SHIFT));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change in the block behind is checked; returning air removes the panel.
        if (direction == state.getValue(FACING).getOpposite() && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    private static BlockState shown(BlockState state, AtlantisDoorBlockEntity door) {
        // setValue returns the same state object when a value is unchanged, which lets
        // showOnPanels skip writes by identity.
        return state.setValue(AUTO, door.auto()).setValue(GENE, door.gene()).setValue(LOCKED, door.locked());
    }

    private static void showOnPanels(Level level, BlockPos master, AtlantisDoorBlockEntity door) {
        // Scans 13 x 13 x 13 positions and rewrites only panels whose own nearest master is this
        // one, leaving panels nearer another door alone.
        for (BlockPos at : BlockPos.betweenClosed(
                master.offset(-REACH, -REACH_UP, -REACH), master.offset(REACH, REACH_UP * 2, REACH))) {
            BlockState there = level.getBlockState(at);
            if (there.getBlock() instanceof AtlantisDoorPanelBlock && master.equals(door(level, at))) {
                BlockState shown = shown(there, door);
                if (shown != there) {
                    level.setBlock(at.immutable(), shown, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** The master block (PX 1, PY 0) of the nearest door, or null if there is none. */
    @Nullable
    public static BlockPos door(BlockGetter level, BlockPos pos) {
        // Scans 13 x 12 x 13 positions, 7 below to 4 above the panel; the strict comparison keeps
        // the first of equally near masters in scan order.
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search reaches further down, to the base of a door rising beside the panel.
        for (BlockPos at : BlockPos.betweenClosed(
                pos.offset(-REACH, -REACH_UP - 3, -REACH), pos.offset(REACH, REACH_UP, REACH))) {
            BlockState there = level.getBlockState(at);
            if (there.getBlock() instanceof AtlantisDoorBlock
                    && there.getValue(AtlantisDoorBlock.PX) == 1 && there.getValue(AtlantisDoorBlock.PY) == 0) {
                double d = at.distSqr(pos);
                if (d < bestDistance) {
                    bestDistance = d;
                    // The loop position is mutable and moves on, so it is copied.
                    best = at.immutable();
                }
            }
        }
        return best;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING))[state.getValue(SHIFT) * 2 + (state.getValue(DEEP) ? 1 : 0)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities pass through the panel; getShape still supplies the outline for aiming and
        // clicks.
        return Shapes.empty();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
