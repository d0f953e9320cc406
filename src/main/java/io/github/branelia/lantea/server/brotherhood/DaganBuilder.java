/*
 * Generates one settlement building, well, lamp or crop field into the world through a
 * SudariaCanvas, working in a local frame centred on the piece's ground position. The static build
 * method creates a builder with a Random seeded from the world seed and the piece id. It prepares
 * the site, by levelling a pad and shaping an embankment or, for lamps, only clearing plants. It
 * then dispatches on the piece kind to the shape and furnishing methods. Local placements go
 * through set, which turns both position and block state by the piece's facing, so each layout is
 * written once with its front toward +z; terrain edits that must read the existing world go
 * through canvas.column callbacks in world coordinates.
 */
package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.sudaria.DaganRole;
import io.github.branelia.lantea.core.sudaria.Embankment;
import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SettlementResidents;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

/// Builds one Dagan from a SettlementPlan.Piece, in the Dagan's local frame.
final class DaganBuilder {

    /**
     * Receives every placement: canvas.set for single blocks and canvas.column for callbacks that
     * read and edit the world level.
     */
    private final SudariaCanvas canvas;
    /**
     * Origin of the local frame: y=0 is the ground level, so plinths and floors sit at y=1 and
     * furniture stands at y=2.
     */
    private final BlockPos middle;
    private final Rotation rotation;
    /**
     * One stream per builder, so random choices such as mossy stones depend on call order;
     * reordering calls changes the pattern produced for the same seed.
     */
    private final Random random;

    /**
     * Facing 1 to 3 selects a quarter turn; 0 and any other value leave the layout unrotated.
     */
    private DaganBuilder(SudariaCanvas canvas, BlockPos middle, int facing, long seed) {
        this.canvas = canvas;
        this.middle = middle;
        this.rotation = switch (facing) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        this.random = new Random(seed);
    }

    static void build(SudariaCanvas canvas, long seed, SettlementPlan.Piece piece, BlockPos ground) {
        // Mixes the piece id into the world seed so each piece gets its own repeatable stream.
        DaganBuilder b = new DaganBuilder(canvas, ground, piece.facing(), seed ^ (piece.id() * 173961102589770L));
        // Lamps skip the pad and the embankment: only plants up to four blocks above the ground at
        // the middle are removed, and the terrain keeps its shape.
        if (piece.kind() == SettlementPlan.Kind.LAMP) {
            b.clearAbove(0, 0, 4);
        } else {
            // The pad is laid before the embankment; bank skips the pad square itself and shapes
            // only the band outside it. Kinds without a case below still get both and nothing
            // more.
            b.pad(piece.half());
            b.bank(piece);
        }
        switch (piece.kind()) {
            case COTTAGE -> {
                b.house(7, 5, Blocks.CALCITE.defaultBlockState(), false);
                b.cottageInside();
                // These arguments match the cottage walls, which end at x=3 and z=2, and its
                // centred door at x=0.
                b.outside(3, 2, 0, piece.id());
            }
            case LONGHOUSE -> {
                b.house(11, 5, Blocks.MUD_BRICKS.defaultBlockState(), true);
                // These match the longhouse: width 11 puts the side wall at x=5, depth 5 the front
                // at z=2, and the porch moves the door to x0+3=-2.
                b.outside(5, 2, -2, piece.id());
                // The bakery is placed after outside, so its barrel at (-3,1,3) takes the spot
                // where outside put the flower pot beside the door, at doorX-1=-3.
                if (piece.id() == SettlementResidents.house(DaganRole.LIRRA)) {
                    b.bakery();
                    b.bakeryInside();
                } else {
                    b.longhouseInside();
                }
            }
            case TWO_FLOORS -> {
                b.twoFloors();
                b.twoFloorsInside();
                b.outside(3, 2, 0, piece.id());
            }
            case WELL -> b.well();
            case LAMP -> b.lamp();
            case FIELD -> b.field(piece.id());
            default -> {
            }
        }
    }

    /**
     * The offset is turned about the middle before adding. With CLOCKWISE_90, BlockPos.rotate maps
     * (x,z) to (-z,x), so local (1,y,0) lands at middle+(0,y,1) and the +z front turns toward -x.
     * y is added unrotated.
     */
    private BlockPos at(int x, int y, int z) {
        BlockPos local = new BlockPos(x, 0, z).rotate(rotation);
        return middle.offset(local.getX(), y, local.getZ());
    }

    private void set(int x, int y, int z, BlockState state) {
        // The state is turned by the same rotation, so doors, stairs and other facings follow the
        // rotated layout.
        canvas.set(at(x, y, z), state.rotate(rotation));
    }

    /// Levels the pad and a one-block margin: clears up to 16 blocks above the ground,
    /// fills dirt below down to solid ground, and lays grass on top.
    private void pad(int half) {
        // Half-size plus a one-block margin: half 4 gives reach 5, an 11 by 11 square of columns
        // from -5 to 5.
        int reach = half + 1;
        int ground = middle.getY();
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                BlockPos here = at(x, 0, z);
                // The local position is converted first, because the column callback works in
                // world coordinates; ground is the middle's y for every column.
                canvas.column(here.getX(), here.getZ(), (level, wx, wz) -> level(level, wx, ground, wz));
                set(x, 0, z, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
    }

    private static void level(WorldGenLevel level, int x, int ground, int z) {
        for (int y = 1; y <= 16; y++) {
            BlockPos at = new BlockPos(x, ground + y, z);
            if (!level.getBlockState(at).isAir()) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Fill with dirt down to the first solid block, at most ten below.
        for (int y = -1; y >= -10; y--) {
            BlockPos at = new BlockPos(x, ground + y, z);
            BlockState below = level.getBlockState(at);
            // Stops at the first block that is neither air, nor holding fluid, nor replaceable.
            // Water and plants under the pad therefore become dirt, and any gap deeper than ten
            // blocks stays partly unfilled.
            if (!(below.isAir() || below.getFluidState().isEmpty() == false || below.canBeReplaced())) break;
            level.setBlock(at, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /// Clears plants in the column above the given spot.
    private void clearAbove(int x, int z, int top) {
        // here.getY() equals the middle's y, because at adds the given y of 0.
        BlockPos here = at(x, 0, z);
        canvas.column(here.getX(), here.getZ(),
                (level, wx, wz) -> clearPlants(level, wx, here.getY(), wz, top));
    }

    /// Removes replaceable, non-fluid blocks up to top blocks above the ground.
    private static void clearPlants(WorldGenLevel level, int x, int ground, int z, int top) {
        // Runs from ground+top down to ground+1; the ground block itself is never changed.
        for (int y = ground + top; y > ground; y--) {
            BlockPos at = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(at);
            // Waterlogged plants and fluids survive, since their fluid state is not empty.
            if (!state.isAir() && state.canBeReplaced() && state.getFluidState().isEmpty())
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /// Shapes an embankment around the pad, lowering or raising the ground towards the
    /// pad's height, away from roads, the castle and other pads.
    private void bank(SettlementPlan.Piece piece) {
        int width = Embankment.width(piece.kind());
        int reach = piece.half() + 1;
        int padY = middle.getY();
        for (int dx = -reach - width; dx <= reach + width; dx++) {
            for (int dz = -reach - width; dz <= reach + width; dz++) {
                // out is the straight-line distance from this column to the pad-plus-margin
                // square, and zero inside it. With reach 5 and width 4, dx=7, dz=2 gives
                // hypot(2,0)=2 and is shaped, while dx=8, dz=8 gives hypot(3,3)≈4.24 and is
                // skipped, so the band's corners are rounded.
                double out = Math.hypot(Math.max(0, Math.abs(dx) - reach), Math.max(0, Math.abs(dz) - reach));
                if (out <= 0 || out >= width) continue;
                int x = middle.getX() + dx;
                int z = middle.getZ() + dz;
                double road = SettlementPlan.roadDistance(x, z);
                // Columns within two blocks of a road, inside the castle, or on another piece's
                // pad or margin are left alone. The road distance is passed on so
                // Embankment.ground can use it.
                if (road <= 2 || SettlementPlan.inCastle(x, z, 0) || onOtherPad(piece, x, z)) continue;
                canvas.column(x, z, (level, wx, wz) -> bank(level, wx, wz, padY, out, width, road));
            }
        }
    }

    private static void bank(WorldGenLevel level, int x, int z, int padY, double out, int width, double road) {
        BlockPos land = SudariaCrypt.ground(level, x, z);
        // Columns whose surface is covered by fluid, such as a lake, are not reshaped.
        if (!level.getBlockState(land.above()).getFluidState().isEmpty()) return;
        int target = Embankment.ground(padY, land.getY(), out, width, road);
        if (target == land.getY()) return;
        // Plants above the old surface are removed first, so lowering or raising the ground leaves
        // none floating or buried.
        clearPlants(level, x, land.getY(), z, 2);
        if (target < land.getY()) {
            // Lowering. Example: land 70, target 67 makes air at 70, 69 and 68, then grass at 67.
            for (int y = land.getY(); y > target; y--)
                level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        } else {
            // Raising. Example: land 64, target 66 makes dirt at 64 and 65, then grass at 66.
            for (int y = land.getY(); y < target; y++)
                level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(new BlockPos(x, target, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        clearPlants(level, x, target, z, 2);
    }

    /**
     * Uses the same half+1 margin as pad and skips the current piece by id. It scans every planned
     * piece for each column it tests.
     */
    private static boolean onOtherPad(SettlementPlan.Piece piece, int x, int z) {
        for (SettlementPlan.Piece other : SettlementPlan.pieces()) {
            if (other.id() == piece.id()) continue;
            if (Math.abs(x - other.x()) <= other.half() + 1 && Math.abs(z - other.z()) <= other.half() + 1) return true;
        }
        return false;
    }

    /**
     * Bottom-half stairs serve as chairs and roof steps; the top half is the corbel under the
     * two-floor overhang.
     */
    private BlockState stairs(Block block, Direction facing, boolean top) {
        return block.defaultBlockState()
                .setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    private BlockState slab(Block block) {
        return block.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    }

    private BlockState log(Direction.Axis axis) {
        return Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
    }

    /**
     * alongX connects east and west for the front and back walls at z0 and z1; false connects
     * north and south for the side walls at x0 and x1.
     */
    private BlockState pane(boolean alongX) {
        return Blocks.GLASS_PANE.defaultBlockState()
                .setValue(IronBarsBlock.EAST, alongX).setValue(IronBarsBlock.WEST, alongX)
                .setValue(IronBarsBlock.NORTH, !alongX).setValue(IronBarsBlock.SOUTH, !alongX);
    }

    private BlockState post() {
        return Blocks.SPRUCE_FENCE.defaultBlockState();
    }

    /// Lower then upper, facing +z, on a single cobblestone slab step.
    private void door(int x, int z, boolean rightHinge) {
        // SOUTH is +z in the local frame. The two door halves fill y=2 and y=3 just above the
        // plinth and replace the wall there; the step slab lies one block in front, at plinth
        // height.
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HINGE, rightHinge ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        set(x, 2, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(x, 3, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        set(x, 1, z + 1, slab(Blocks.COBBLESTONE_SLAB));
    }

    /// A timbered house on a cobblestone plinth. The door faces +z, centred, or
    /// off-centre when the house has a porch along the front.
    private void house(int w, int d, BlockState infill, boolean porch) {
        // Odd sizes centre on the origin: w=7 spans x -3..3, w=11 spans -5..5, and d=5 spans z
        // -2..2.
        int x0 = -(w / 2), x1 = x0 + w - 1;
        int z0 = -(d / 2), z1 = z0 + d - 1;
        int roofY = 5; // lowest roof course
        // Plinth at y=1: edge blocks are cobblestone, mossy one time in three, and the inner
        // blocks form a spruce plank floor.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                set(x, 1, z, edge ? (random.nextInt(3) == 0 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                        : Blocks.COBBLESTONE.defaultBlockState()) : Blocks.SPRUCE_PLANKS.defaultBlockState());
                if (!edge) continue;
                boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                // Walls fill y 2 to 4. Corners are upright logs, the top course at y=4 is a log
                // lying along its own wall, and the rest is the infill block.
                for (int y = 2; y < roofY; y++) {
                    if (corner) set(x, y, z, log(Direction.Axis.Y));
                    else if (y == roofY - 1) set(x, y, z, log(z == z0 || z == z1 ? Direction.Axis.X : Direction.Axis.Z));
                    else set(x, y, z, infill);
                }
            }
        }
        // The door column is x=0, or x0+3 with a porch, which is -2 for the eleven-wide longhouse.
        int doorX = porch ? x0 + 3 : 0;
        // Windows go every third column from x0+2 while x < x1-1. Longhouse with door at -2: x=-3
        // is beside the door, so its front pane shifts to -4, while 0 and 3 stay; back panes stay
        // at -3, 0 and 3. The cottage has only x=-1, and its front pane moves to -2.
        for (int x = x0 + 2; x < x1 - 1; x += 3) {
            if (x == doorX) continue; // no window in the door's column
            // A front window right beside the door moves one block further away from it.
            int front = Math.abs(x - doorX) == 1 ? x + Integer.signum(x - doorX) : x;
            set(front, 3, z1, pane(true));
            set(x, 3, z0, pane(true));
        }
        set(x0, 3, 0, pane(false));
        set(x1, 3, 0, pane(false));
        door(doorX, z1, false);
        // The eaves reach one block past each wall, and the lowest course sits on the log course
        // at y=4.
        roof(x0 - 1, x1 + 1, z0 - 1, z1 + 1, roofY, infill);
        // Flue, climbing far enough to smoke above the ridge.
        for (int y = 1; y <= roofY + (d / 2) + 3; y++) set(x1, y, z0 + 1, Blocks.COBBLESTONE.defaultBlockState());
        // Posts stand two blocks in front of the wall at x0+1 and x1-1, and slabs at y=4 span both
        // front rows, over the door step too.
        if (porch) {
            // Posts under the lean-to, a slab roof against the main eave.
            for (int x : new int[] { x0 + 1, x1 - 1 })
                for (int y = 1; y <= 3; y++) set(x, y, z1 + 2, post());
            for (int x = x0; x <= x1; x++) {
                set(x, 4, z1 + 2, slab(Blocks.SPRUCE_SLAB));
                set(x, 4, z1 + 1, slab(Blocks.SPRUCE_SLAB));
            }
        }
    }

    /// The bakery stall in front of the house.
    private void bakery() {
        // Lit smoker as the outdoor oven.
        set(3, 1, 3, Blocks.SMOKER.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH)
                .setValue(AbstractFurnaceBlock.LIT, true));
        // Coordinates here lie in front of the longhouse wall at z=2; the stall's counter and hay
        // sit at z=4, the same row as the porch posts.
        for (int x = -4; x <= -3; x++)
            set(x, 1, 3, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
        // The counter, with a cake on it.
        for (int x = 0; x <= 2; x++)
            set(x, 1, 4, Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        set(2, 2, 4, Blocks.CAKE.defaultBlockState());
        set(5, 1, 4, Blocks.HAY_BLOCK.defaultBlockState());
    }

    /**
     * The cottage interior spans x -2..2 and z -1..1 at floor level y=2.
     */
    private void cottageInside() {
        mat(-2, 2, -1);
        set(0, 2, -1, chest(Direction.SOUTH));
        set(1, 2, -1, barrel());
        // The hearth at (2,-1) stands right beside the flue column at (3,-1).
        hearth(2, 2, -1, Blocks.POTTED_FERN);
        // Supper for one.
        table(1, 2, 0, Blocks.CANDLE.defaultBlockState());
        set(2, 2, 0, chair(Direction.EAST));
        // The bench where work gets done.
        set(-2, 2, 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(2, 2, 1, barrel());
        rug(-1, 0, 0, 0, 2, Blocks.RED_CARPET);
        // Hangs at y=4, directly under the solid roof planks at y=5.
        lantern(0, 4, 0);
    }

    /**
     * The longhouse interior spans x -4..4 and z -1..1.
     */
    private void longhouseInside() {
        mat(-4, 2, -1);
        set(-1, 2, -1, chest(Direction.SOUTH));
        set(0, 2, -1, barrel());
        set(1, 2, -1, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(2, 2, -1, Blocks.LOOM.defaultBlockState().setValue(LoomBlock.FACING, Direction.SOUTH));
        // The hearth at x=4 sits against the flue column at (5,-1).
        hearth(4, 2, -1, Blocks.POTTED_DANDELION);
        set(0, 2, 0, chair(Direction.WEST));
        table(1, 2, 0, Blocks.CANDLE.defaultBlockState());
        table(2, 2, 0, Blocks.POTTED_RED_TULIP.defaultBlockState());
        set(3, 2, 0, chair(Direction.EAST));
        set(-4, 2, 1, barrel());
        set(4, 2, 1, barrel());
        rug(-3, -2, 0, 0, 2, Blocks.BROWN_CARPET);
        lantern(-2, 4, 0);
        lantern(2, 4, 0);
    }

    private void bakeryInside() {
        mat(-4, 2, -1);
        set(-2, 2, -1, barrel());
        set(-1, 2, -1, Blocks.WHITE_WOOL.defaultBlockState());
        set(0, 2, -1, Blocks.CRAFTING_TABLE.defaultBlockState());
        // Lit smoker as the oven.
        set(1, 2, -1, Blocks.SMOKER.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH)
                .setValue(AbstractFurnaceBlock.LIT, true));
        set(2, 2, -1, Blocks.HAY_BLOCK.defaultBlockState());
        set(3, 2, -1, Blocks.HAY_BLOCK.defaultBlockState());
        // Same spot as the longhouse hearth, beside the flue at (5,-1).
        hearth(4, 2, -1, Blocks.POTTED_DANDELION);
        table(0, 2, 0, Blocks.CANDLE.defaultBlockState());
        table(1, 2, 0, Blocks.CAKE.defaultBlockState());
        table(2, 2, 0, Blocks.POTTED_RED_TULIP.defaultBlockState());
        set(-4, 2, 1, barrel());
        set(-3, 2, 1, Blocks.WHITE_WOOL.defaultBlockState());
        set(3, 2, 1, barrel());
        set(4, 2, 1, Blocks.COMPOSTER.defaultBlockState());
        rug(-3, -2, 0, 0, 2, Blocks.BROWN_CARPET);
        lantern(-2, 4, 0);
        lantern(2, 4, 0);
    }

    private void twoFloorsInside() {
        mat(-2, 2, -2);
        set(0, 2, -2, chest(Direction.SOUTH));
        set(1, 2, -2, barrel());
        // The ladder faces south, against the back wall at z=-3. Its rung at y=5 replaces the
        // joist plank there, which opens the hatch to the upper floor.
        for (int y = 2; y <= 5; y++)
            set(2, y, -2, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        set(-2, 2, -1, barrel());
        table(1, 2, 0, Blocks.CANDLE.defaultBlockState());
        set(2, 2, 0, chair(Direction.EAST));
        set(-2, 2, 1, Blocks.CRAFTING_TABLE.defaultBlockState());
        set(2, 2, 1, barrel());
        rug(-1, 0, 0, 0, 2, Blocks.RED_CARPET);
        // Hangs at y=4 from the joists at y=5.
        lantern(0, 4, -1);
        // Books up top.
        set(-2, 6, -2, Blocks.BOOKSHELF.defaultBlockState());
        set(-1, 6, -2, Blocks.BOOKSHELF.defaultBlockState());
        set(0, 6, -2, chest(Direction.SOUTH));
        // The upper floor reaches z=2 inside, because its front wall stands at z=3 over the
        // overhang.
        mat(-2, 6, 1);
        set(-2, 6, 2, barrel());
        set(2, 6, 2, barrel());
        rug(0, 1, 0, 1, 6, Blocks.LIGHT_GRAY_CARPET);
        // Hangs at y=8 from the roof's first course at y=9.
        lantern(0, 8, 0);
    }

    /**
     * x1 and z1 are the house's wall extents and doorX is the door column. The id picks the flower
     * through floorMod, which stays in range for negative ids.
     */
    private void outside(int x1, int z1, int doorX, int id) {
        // Flower by the door, and a log pile against the gable. Not every Dagan the same.
        Block[] flowers = { Blocks.POTTED_RED_TULIP, Blocks.POTTED_DANDELION,
                Blocks.POTTED_BLUE_ORCHID, Blocks.POTTED_OXEYE_DAISY };
        set(doorX - 1, 1, z1 + 1, flowers[Math.floorMod(id, flowers.length)].defaultBlockState());
        // Logs lie against the side wall at x1+1 for z -1 and 0, with one more stacked on z=-1.
        for (int z = -1; z <= 0; z++)
            set(x1 + 1, 1, z, Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        set(x1 + 1, 2, -1, Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
    }

    /// A bedroll of two carpets side by side.
    private void mat(int x, int y, int z) {
        set(x, y, z, Blocks.WHITE_CARPET.defaultBlockState());
        set(x + 1, y, z, Blocks.BROWN_CARPET.defaultBlockState());
    }

    /**
     * Both ranges are inclusive: rug(-1,0,0,0,...) covers two blocks.
     */
    private void rug(int xa, int xb, int za, int zb, int y, Block carpet) {
        for (int x = xa; x <= xb; x++)
            for (int z = za; z <= zb; z++) set(x, y, z, carpet.defaultBlockState());
    }

    private void table(int x, int y, int z, BlockState on) {
        set(x, y, z, Blocks.SPRUCE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        set(x, y + 1, z, on);
    }

    private BlockState chair(Direction back) {
        return stairs(Blocks.SPRUCE_STAIRS, back, false);
    }

    private void hearth(int x, int y, int z, Block potted) {
        // Lit furnace with a potted plant on top.
        set(x, y, z, Blocks.FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.WEST)
                .setValue(AbstractFurnaceBlock.LIT, true));
        set(x, y + 1, z, potted.defaultBlockState());
    }

    private BlockState chest(Direction facing) {
        return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
    }

    private BlockState barrel() {
        return Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
    }

    private void lantern(int x, int y, int z) {
        set(x, y, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /// Gabled roof with overhanging eaves, ridge along x.
    private void roof(int xa, int xb, int za, int zb, int y0, BlockState gable) {
        // depth includes both eaves, and each course steps in one block from either side. Cottage:
        // z -3..3 gives depth 7, three courses at y 5 to 7, and a ridge slab at y=8, z=0.
        int depth = zb - za + 1;
        int steps = depth / 2;
        for (int k = 0; k < steps; k++) {
            int y = y0 + k;
            for (int x = xa; x <= xb; x++) {
                set(x, y, zb - k, stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, false));
                set(x, y, za + k, stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, false));
                // Between a course's two stairs, the wall planes xa+1 and xb-1 get the gable block
                // and the columns between them get planks, so the roof space is solid. The
                // overhang columns xa and xb get stairs only.
                for (int z = za + k + 1; z < zb - k; z++) {
                    if (x == xa + 1 || x == xb - 1) set(x, y, z, gable);
                    else if (x > xa && x < xb) set(x, y, z, Blocks.SPRUCE_PLANKS.defaultBlockState());
                }
            }
        }
        // An odd depth leaves the middle row open above the last course, so a slab caps it; with
        // an even depth the two stair rows meet.
        if (depth % 2 == 1)
            for (int x = xa; x <= xb; x++) set(x, y0 + steps, za + steps, slab(Blocks.SPRUCE_SLAB));
    }

    private void twoFloors() {
        int w = 7, d = 6; // footprint along x, z
        // The footprint spans x -3..3 and z -3..2; the upper floor later extends to z=3.
        int x0 = -3, x1 = 3, z0 = -3, z1 = 2;
        // Ground floor: stone walls.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                set(x, 1, z, edge ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.SPRUCE_PLANKS.defaultBlockState());
                if (edge) for (int y = 2; y <= 4; y++) {
                    // Each wall block is stone bricks one time in four, mossy cobblestone one in
                    // four, and cobblestone otherwise.
                    int r = random.nextInt(4);
                    set(x, y, z, r == 0 ? Blocks.STONE_BRICKS.defaultBlockState()
                            : r == 1 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState());
                }
            }
        }
        // Upper floor joists, overhanging on the front.
        for (int x = x0; x <= x1; x++) {
            // Joists at y=5 are planks over the footprint, plus a log beam along x at z=3 that
            // carries the overhang. An upside-down stair under that beam acts as its corbel.
            for (int z = z0; z <= z1 + 1; z++) set(x, 5, z, z <= z1 ? Blocks.SPRUCE_PLANKS.defaultBlockState() : log(Direction.Axis.X));
            set(x, 4, z1 + 1, stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, true));
        }
        // Upper floor: half-timbered.
        int zu1 = z1 + 1;
        // Upper walls fill y 6 to 8 over z -3..3, one row further forward than the ground floor.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= zu1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == zu1;
                if (!edge) continue;
                for (int y = 6; y <= 8; y++) {
                    boolean corner = (x == x0 || x == x1) && (z == z0 || z == zu1);
                    // An extra upright log stands at the front centre, x=0.
                    if (corner || (x == 0 && z == zu1)) set(x, y, z, log(Direction.Axis.Y));
                    else if (y == 8) set(x, y, z, log(z == z0 || z == zu1 ? Direction.Axis.X : Direction.Axis.Z));
                    else set(x, y, z, Blocks.SPRUCE_PLANKS.defaultBlockState());
                }
            }
        }
        for (int x : new int[] { x0 + 1, x1 - 1 }) {
            set(x, 7, zu1, pane(true));
            set(x, 3, z1, pane(true));
        }
        // The door's step slab lands at (0,1,3), below the corbel stairs at y=4.
        door(0, z1, true);
        // The roof spans x -4..4 and z -4..4 from y=9: depth 9 gives four courses and a ridge slab
        // at y=13, z=0.
        roof(x0 - 1, x1 + 1, z0 - 1, zu1 + 1, 9, Blocks.SPRUCE_PLANKS.defaultBlockState());
    }

    /**
     * Water fills the middle at ground level and one block below, inside a ring of cobblestone.
     * Walls marked up with every side NONE stand as lone posts.
     */
    private void well() {
        // Cobblestone rim with unconnected wall posts around a water-filled middle.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (x == 0 && z == 0) {
                    set(0, 0, 0, Blocks.WATER.defaultBlockState());
                    set(0, -1, 0, Blocks.WATER.defaultBlockState());
                } else {
                    set(x, 0, z, Blocks.COBBLESTONE.defaultBlockState());
                    set(x, 1, z, Blocks.COBBLESTONE_WALL.defaultBlockState()
                            .setValue(WallBlock.UP, true)
                            .setValue(WallBlock.NORTH_WALL, WallSide.NONE)
                            .setValue(WallBlock.SOUTH_WALL, WallSide.NONE)
                            .setValue(WallBlock.EAST_WALL, WallSide.NONE)
                            .setValue(WallBlock.WEST_WALL, WallSide.NONE));
                }
            }
        }
        // Fence posts at (±1, y 2..3, 0) rise from the wall posts to hold the slab roof at y=4.
        for (int x : new int[] { -1, 1 }) {
            set(x, 2, 0, post());
            set(x, 3, 0, post());
        }
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                set(x, 4, z, slab(Blocks.SPRUCE_SLAB));
    }

    /**
     * A lamp has no pad, so the post stands on the untouched ground; this lantern stands on it
     * rather than hanging.
     */
    private void lamp() {
        set(0, 1, 0, post());
        set(0, 2, 0, post());
        set(0, 3, 0, Blocks.LANTERN.defaultBlockState());
    }

    /**
     * An 11 by 11 plot from -5 to 5: fence on the edge at y=1 with a gate at (0,1,5), a water
     * channel along x=0, and farmland with crops everywhere else. Every farmland block is at most
     * four blocks from that water.
     */
    private void field(int id) {
        // The crop is picked by id; wheat comes up twice as often.
        Block[] crops = { Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.WHEAT };
        // Example: id 5 gives index 1, carrots; id 7 gives index 3, wheat.
        Block crop = crops[Math.floorMod(id, crops.length)];
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                boolean edge = Math.abs(x) == 5 || Math.abs(z) == 5;
                // Rails join neighbours along the edge only. At the corner (5,5): north is true
                // (x=5, z>-5) and west is true (z=5, x>-5), while south and east are false.
                if (edge) {
                    // Rails connect only along the fence line.
                    set(x, 1, z, Blocks.SPRUCE_FENCE.defaultBlockState()
                            .setValue(FenceBlock.NORTH, Math.abs(x) == 5 && z > -5)
                            .setValue(FenceBlock.SOUTH, Math.abs(x) == 5 && z < 5)
                            .setValue(FenceBlock.EAST, Math.abs(z) == 5 && x < 5)
                            .setValue(FenceBlock.WEST, Math.abs(z) == 5 && x > -5));
                } else if (x == 0) {
                    set(x, 0, z, Blocks.WATER.defaultBlockState());
                } else {
                    set(x, 0, z, Blocks.FARMLAND.defaultBlockState());
                    BlockState ripe = crop.defaultBlockState();
                    // Wheat, carrots and potatoes are crop blocks, so each is placed at its
                    // maximum age; any other block keeps its default state.
                    if (crop instanceof CropBlock c)
                        ripe = c.getStateForAge(c.getMaxAge());
                    set(x, 1, z, ripe);
                }
            }
        }
        set(0, 1, 5, Blocks.SPRUCE_FENCE_GATE.defaultBlockState());
    }
}
