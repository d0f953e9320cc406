/*
 * Implements a 3-wide, 4-high door whose twelve blocks each carry the shared FACING, SIDE, OPEN
 * and POWERED values plus their own PX/PY cell, from which every part can find the bottom-middle
 * master block. Placement starts at the clicked master position, checks the eleven other
 * positions, and setPlacedBy then fills them in on the server. Clicks go through the master's
 * block entity to setOpen, while neighbour signals call setOpen directly; either way every part of
 * the pattern is rewritten together. Removing any part clears the rest, and parts whose master is
 * gone turn into air on their next shape update. Collision and outline shapes are precomputed per
 * facing, side and cell in two lookup tables.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.AtlantisDoorBlockEntity;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Die atlantische Doppeltuer aus 3x4 Bloecken.
 *
 * <p>Jeder der zwoelf Bloecke traegt seinen festen Teil-State
 * ({@code px}/{@code py}). Nur der unterste mittlere Block (der Tresor) haelt
 * die {@link AtlantisDoorBlockEntity}.
 *
 * <p>Rechtsklick oder ein Redstone-Signal legt alle zwoelf Bloecke gemeinsam
 * um; {@code open} und {@code powered} sind an jedem Teil gleich.
 */
public class AtlantisDoorBlock extends Block implements EntityBlock {

    /** Blickrichtung der Tuer; alles innerhalb der Zelle wird davon abgeleitet. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** Horizontale Position im Muster. */
    public static final IntegerProperty PX = IntegerProperty.create("px", 0, 2);

    /** Vertikale Position im Muster: 0 = unten. */
    public static final IntegerProperty PY = IntegerProperty.create("py", 0, 3);

    /** Ist die Tuer offen? Jeder der zwoelf Bloecke traegt den Wert. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Liegt ein Redstone-Signal an der Tuer an? */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /** Breite des Musters. */
    public static final int WIDE = 3;

    /** Hoehe des Musters. */
    public static final int HIGH = 4;

    /** Horizontale Position des Tresors innerhalb des Musters. */
    public static final int MASTER_X = 1;

    public static final int CLICK_PAUSE = 50;

    /**
     * Auf welcher Seite der Blockmitte das Blatt sitzt.
     */
    public enum Side implements StringRepresentable {
        /**
         * Depths are measured from the block centre along FACING: FRONT spans 0.125 to 0.5 on the
         * facing side, BACK the mirror span -0.5 to -0.125, both 0.375 deep.
         */
        FRONT("front", 0.125, 0.5),
        BACK("back", -0.5, -0.125);

        /** Hinterkante des Blattes, von der Blockmitte nach vorn gemessen. */
        public final double back;

        /** Vorderkante, dieselbe Zaehlung. */
        public final double front;
        private final String name;

        Side(String name, double back, double front) {
            this.name = name;
            this.back = back;
            this.front = front;
        }

        /** Mitte zwischen beiden Kanten. */
        public double leafMiddle() {
            // Gives 0.3125 for FRONT and -0.3125 for BACK.
            return (back + front) / 2.0;
        }

        public String getSerializedName() {
            return name;
        }
    }

    /**
     * SIDE is fixed at placement and copied unchanged to every part, so all twelve shapes sit at
     * the same depth.
     */
    public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);

    public static final double LEAF_HALF = 0.09375;

    /**
     * Masse des Rahmens in Muster-Koordinaten (Bloecke).
     */
    public static final double JAMB = 0.5;
    public static final double OPEN_HIGH = 2.5;
    public static final double SHOULDER_TOP = 2.5;
    public static final double NECK_TOP = 3.25;
    public static final double FRAME_HALF = 0.1875;

    /**
     * Formen der geschlossenen Tuer je Richtung, Seite und Zelle.
     */
    private static final Map<Direction, VoxelShape[][]> SHUT = new EnumMap<>(Direction.class);

    /** Formen der geoeffneten Tuer: nur der Rahmen. */
    private static final Map<Direction, VoxelShape[][]> OPENED = new EnumMap<>(Direction.class);

    static {
        // Fills both tables for the four horizontal facings, giving per facing a [side][cell]
        // array of 2 by 12 shapes.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape[][] shut = new VoxelShape[Side.values().length][WIDE * HIGH];
            VoxelShape[][] opened = new VoxelShape[Side.values().length][WIDE * HIGH];
            for (Side side : Side.values()) {
                for (int px = 0; px < WIDE; px++) {
                    for (int py = 0; py < HIGH; py++) {
                        // Cells are indexed px + py * WIDE, so the top-right cell (2, 3) lands at
                        // 11, the last slot of the 12-entry row.
                        shut[side.ordinal()][px + py * WIDE]
                                = cell(facing, px, py, List.of(new double[]{0, WIDE, 0, HIGH}), side);
                        // frameBoxes() builds a new list on each call, but the boxes are the same
                        // every time, so only the cell clipping differs.
                        opened[side.ordinal()][px + py * WIDE]
                                = cell(facing, px, py, frameBoxes(), side);
                    }
                }
            }
            SHUT.put(facing, shut);
            OPENED.put(facing, opened);
        }
    }

    /**
     * Der Tuerrahmen als Boxen {u0, u1, v0, v1} in Muster-Koordinaten.
     */
    private static List<double[]> frameBoxes() {
        List<double[]> boxes = new ArrayList<>();
        // Tuerzargen
        boxes.add(new double[]{0, JAMB, 0, HIGH});
        // Each jamb is half a block wide, leaving the opening from u = 0.5 to u = 2.5.
        boxes.add(new double[]{WIDE - JAMB, WIDE, 0, HIGH});
        // Sturz ueber der Oeffnung
        boxes.add(new double[]{0, WIDE, NECK_TOP, HIGH});
        // Rundbogen in Achtelstufen
        for (double v = SHOULDER_TOP; v < NECK_TOP - 1e-9; v += 0.125) {
            // The step width grows by an eighth per row, from 0.125 at v = 2.5 to 0.75 at v =
            // 3.125; the 1e-9 margin in the loop condition stops it before v reaches NECK_TOP,
            // giving six rows.
            double in = v + 0.125 - SHOULDER_TOP;
            // Left steps grow inward from the left jamb and right steps mirror them from the right
            // jamb, so the opening narrows toward the lintel.
            boxes.add(new double[]{JAMB, JAMB + in, v, v + 0.125});
            boxes.add(new double[]{WIDE - JAMB - in, WIDE - JAMB, v, v + 0.125});
        }
        // Schultern
        boxes.add(new double[]{JAMB, JAMB + 0.5, SHOULDER_TOP, NECK_TOP});
        // The shoulders fill half a block beside each jamb from SHOULDER_TOP up to the lintel,
        // under the first four arch steps.
        boxes.add(new double[]{WIDE - JAMB - 0.5, WIDE - JAMB, SHOULDER_TOP, NECK_TOP});
        return boxes;
    }

    /**
     * Schneidet die Boxen auf eine Zelle zu und dreht sie in Blockkoordinaten.
     */
    private static VoxelShape cell(Direction facing, int px, int py, List<double[]> boxes, Side side) {
        VoxelShape shape = Shapes.empty();
        for (double[] b : boxes) {
            // Shifting into cell coordinates and clamping to 0..1 clips each box to this cell; for
            // the left jamb {0, 0.5, 0, 4} at px = 0, py = 2 this gives u 0..0.5 and v 0..1.
            double u0 = Math.max(b[0] - px, 0), u1 = Math.min(b[1] - px, 1);
            double v0 = Math.max(b[2] - py, 0), v1 = Math.min(b[3] - py, 1);
            // A box that misses the cell clips to zero or negative size, e.g. the left jamb at px
            // = 1 gives u0 = 0, u1 = -0.5, and is skipped.
            if (u1 - u0 < 1e-6 || v1 - v0 < 1e-6) {
                continue;
            }
            // Pattern height v maps straight onto block Y; only the horizontal u and depth pair
            // needs turning by facing.
            double[] xz = toBlock(facing, u0, u1, side.back, side.front);
            shape = Shapes.or(shape, Shapes.box(xz[0], v0, xz[1], xz[2], v1, xz[3]));
        }
        // optimize() merges the unioned boxes so that later shape tests work on fewer boxes.
        return shape.optimize();
    }

    /**
     * Wirft eine Box aus Muster-Breite ({@code u}) und Tiefe ({@code d}) auf die
     * Blockebene, gedreht nach {@code facing}.
     */
    private static double[] toBlock(Direction facing, double u0, double u1,
                                   double d0, double d1) {
        Direction right = facing.getCounterClockWise();
        // u runs along the counter-clockwise side of facing and depth along facing, both around
        // the block centre; for NORTH, u 0..1 with depth 0.125..0.5 gives x 1..0 and z 0.375..0.
        double ax = 0.5 + (u0 - 0.5) * right.getStepX() + d0 * facing.getStepX();
        double az = 0.5 + (u0 - 0.5) * right.getStepZ() + d0 * facing.getStepZ();
        double bx = 0.5 + (u1 - 0.5) * right.getStepX() + d1 * facing.getStepX();
        double bz = 0.5 + (u1 - 0.5) * right.getStepZ() + d1 * facing.getStepZ();
        // Sorting the corners is needed because the turn can swap them, as in the NORTH example
        // where x comes out reversed.
        return new double[]{Math.min(ax, bx), Math.min(az, bz),
                Math.max(ax, bx), Math.max(az, bz)};
    }

    public AtlantisDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the master cell (px 1, py 0), which is the state placement starts
        // from.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PX, MASTER_X)
                .setValue(PY, 0)
                .setValue(OPEN, false)
                .setValue(POWERED, false)
                .setValue(SIDE, Side.FRONT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(AtlantisDoorBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These six properties give 4 x 3 x 4 x 2 x 2 x 2 = 384 states.
        builder.add(FACING, PX, PY, OPEN, POWERED, SIDE);
    }

    /**
     * Versatz vom Tresor zu einem Teil des Musters.
     */
    public static BlockPos partOffset(Direction facing, int px, int py) {
        // Moving px - 1 steps counter-clockwise from facing: for NORTH, px = 0 lies one block east
        // and px = 2 one block west, and py is the height above the master.
        return BlockPos.ZERO.relative(facing.getCounterClockWise(), px - MASTER_X).above(py);
    }

    /**
     * Vom Teil zurueck zum Tresor.
     */
    public static BlockPos master(BlockPos pos, BlockState state) {
        // Works only on states of this block, since it reads FACING, PX and PY; for a master state
        // the offset is zero and pos comes back unchanged.
        return pos.subtract(partOffset(state.getValue(FACING), state.getValue(PX), state.getValue(PY)));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Die Tuer schaut zum Spieler.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The clicked position becomes the master, so only the eleven other cells need checking;
        // returning null cancels the placement before any block is set.
        Level level = context.getLevel();
        // Erst alle uebrigen Plaetze pruefen, dann platzieren
        for (int px = 0; px < WIDE; px++) {
            for (int py = 0; py < HIGH; py++) {
                if (px == MASTER_X && py == 0) {
                    continue;
                }
                BlockPos other = context.getClickedPos().offset(partOffset(facing, px, py));
                // Each cell must be inside the world border, inside the build height and
                // replaceable, so the door is never placed cut off.
                boolean free = level.getWorldBorder().isWithinBounds(other)
                        && !level.isOutsideBuildHeight(other)
                        && level.getBlockState(other).canBeReplaced(context);
                if (!free) {
                    return null;
                }
            }
        }
        // Ein Klick hinter der Blockmitte legt das Blatt auf die hintere Seite.
        Vec3 hit = context.getClickLocation().subtract(Vec3.atCenterOf(context.getClickedPos()));
        // The dot product of the hit offset with the facing step tells which half was clicked; for
        // NORTH a hit at z + 0.3 gives -0.3, so the leaf goes to BACK.
        boolean far = hit.x * facing.getStepX() + hit.z * facing.getStepZ() < 0;
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(SIDE, far ? Side.BACK : Side.FRONT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server sets the parts; clients get them through the block updates.
        if (level.isClientSide) {
            return;
        }
        // Die elf uebrigen Teile setzen (Flag 3: Nachbarn und Clients).
        for (int px = 0; px < WIDE; px++) {
            for (int py = 0; py < HIGH; py++) {
                if (px == MASTER_X && py == 0) {
                    continue;
                }
                // Each part copies the placed state, so FACING, SIDE and the closed, unpowered
                // flags match the master, and only PX and PY change.
                level.setBlock(pos.offset(partOffset(state.getValue(FACING), px, py)),
                        state.setValue(PX, px).setValue(PY, py), Block.UPDATE_ALL);
            }
        }
    }

    /** Nur der Tresor traegt Daten; die anderen elf Teile haben keine BlockEntity. */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master cell gets a block entity; the other eleven return null.
        boolean isMaster = state.getValue(PX) == MASTER_X && state.getValue(PY) == 0;
        return isMaster ? new AtlantisDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Checking the type first is what makes the cast to AtlantisDoorBlockEntity in both
        // lambdas sound.
        if (type != LanteaBlockEntities.ATLANTIS_DOOR.get()) {
            return null;
        }
        return level.isClientSide
                ? (world, pos, blockState, be) -> ((AtlantisDoorBlockEntity) be).clientTick(blockState)
                : (world, pos, blockState, be) -> ((AtlantisDoorBlockEntity) be).serverTick(world, blockState);
    }

    /**
     * Rechtsklick legt die Tuer ueber den Tresor um.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Any part can be clicked; master() finds the bottom-middle cell that owns the block
        // entity.
        if (!level.isClientSide) {
            toggle(level, master(pos, state), player);
        }
        // Returns SUCCESS on the client and CONSUME on the server, so the click counts as handled
        // on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Schaltet die Tuer um, wenn die BlockEntity den Spieler zulaesst und die
     * Klickpause abgelaufen ist.
     */
    public static void toggle(Level level, BlockPos master, Player player) {
        BlockState state = level.getBlockState(master);
        // Returns silently if the master cell is no longer this block, has no door block entity,
        // or the entity refuses; mayClick is only asked once answers accepted the player.
        if (!(state.getBlock() instanceof AtlantisDoorBlock)
                || !(level.getBlockEntity(master) instanceof AtlantisDoorBlockEntity door)
                || !door.answers(player) || !door.mayClick(level.getGameTime())) {
            return;
        }
        // The new OPEN is the inverse of the master's value, and all parts follow it.
        setOpen(level, master, state, !state.getValue(OPEN));
    }

    /**
     * Setzt alle zwoelf Teile auf einen Streich; POWERED bleibt wie am Tresor.
     */
    public static void setOpen(Level level, BlockPos master, BlockState masterState, boolean open) {
        // POWERED is read from the master, so a click changes only OPEN and the next neighbour
        // update still compares against the real signal state.
        setOpen(level, master, masterState.getValue(FACING), open,
                masterState.getValue(POWERED));
    }

    /** Setzt OPEN und POWERED an allen Teilen des Musters (Flags: Clients, bekannte Form). */
    private static void setOpen(Level level, BlockPos master, Direction facing,
                                boolean open, boolean powered) {
        for (int px = 0; px < WIDE; px++) {
            for (int py = 0; py < HIGH; py++) {
                BlockPos at = master.offset(partOffset(facing, px, py));
                BlockState there = level.getBlockState(at);
                // Positions that no longer hold this block are skipped, so a door with missing
                // parts does not place new blocks.
                if (there.getBlock() instanceof AtlantisDoorBlock) {
                    // Without UPDATE_NEIGHBORS the parts do not send neighbour updates to one
                    // another while they are rewritten.
                    level.setBlock(at, there.setValue(OPEN, open).setValue(POWERED, powered),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block neighbour, BlockPos from, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbour, from, movedByPiston);
        if (level.isClientSide) {
            return;
        }
        BlockPos master = master(pos, state);
        Direction facing = state.getValue(FACING);
        // Ein Signal an irgendeinem Teil schaltet die ganze Tuer.
        boolean powered = false;
        // The search stops at the first of the twelve cells that has a signal.
        for (int px = 0; px < WIDE && !powered; px++) {
            for (int py = 0; py < HIGH && !powered; py++) {
                powered = level.hasNeighborSignal(master.offset(partOffset(facing, px, py)));
            }
        }
        // Only a change in signal acts, and it sets OPEN to match: a rising signal opens the door,
        // a falling one closes it, and a door opened by hand closes again when a later signal
        // drops.
        if (powered != state.getValue(POWERED)) {
            setOpen(level, master, facing, powered, powered);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos master = master(pos, state);
        // Wird ein Teil abgebaut, faellt der Tresor mit (Drops nur ausserhalb
        // des Kreativmodus).
        if (!level.isClientSide && !master.equals(pos) && level.getBlockState(master).is(this)) {
            // Breaking a non-master part destroys the master too, which drops items unless the
            // player is in creative mode, and its onRemove clears the remaining parts.
            level.destroyBlock(master, !player.isCreative(), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean moved) {
        // State-only changes such as toggling OPEN keep the same block and skip the cleanup.
        if (!state.is(newState.getBlock())) {
            Direction facing = state.getValue(FACING);
            BlockPos master = master(pos, state);
            // Die uebrigen passenden Teile ohne Drops entfernen.
            for (int px = 0; px < WIDE; px++) {
                for (int py = 0; py < HIGH; py++) {
                    BlockPos other = master.offset(partOffset(facing, px, py));
                    BlockState there = level.getBlockState(other);
                    // A part is removed only if its FACING, PX and PY place it in this same
                    // pattern, so neighbouring door blocks that belong to another door stay.
                    if (other.equals(pos) || !there.is(this)
                            || there.getValue(FACING) != facing
                            || there.getValue(PX) != px || there.getValue(PY) != py) {
                        continue;
                    }
                    // Drops are suppressed; each removed part runs onRemove again, but positions
                    // already turned to air no longer match, so the chain stops.
                    level.setBlock(other, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction,
                                     BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Ein Teil ohne seinen Tresor loest sich auf.
        BlockPos master = master(pos, state);
        // Any AtlantisDoorBlock at the master position keeps the part; facing and cell are not
        // checked here.
        if (!master.equals(pos) && !(level.getBlockState(master).getBlock() instanceof AtlantisDoorBlock)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // The outline uses the same lookup as collision, so the targeted box matches what entities
        // collide with.
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // OPEN chooses the frame-only table over the full leaf, then facing, side and the px + py
        // * WIDE cell index pick the shape.
        return (state.getValue(OPEN) ? OPENED : SHUT).get(state.getValue(FACING))
                [state.getValue(SIDE).ordinal()][state.getValue(PX) + state.getValue(PY) * WIDE];
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Returning true lets skylight pass down through every part.
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; PX, PY and SIDE are relative to facing, so partOffset still finds the
        // same cells.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }
}
