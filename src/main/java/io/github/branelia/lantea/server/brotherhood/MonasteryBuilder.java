package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.block.BrotherhoodMuralBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodMuralBlockEntity;
import io.github.branelia.lantea.core.brotherhood.MonasteryCourtyard;
import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The ruined monastery: curtain walls, towers, gatehouse, great hall, west
 * range, archive and mural room, with the courtyard between.
 *
 * <p>The precinct is drawn in a local frame - width along x, depth along z,
 * origin at the curtain corner - and rotated about the middle on the way to
 * world space.
 */
final class MonasteryBuilder {

    /** The drawn width (x) and depth (z) of the precinct, walls included. */
    static final int WIDTH = 56; // 0..55
    static final int DEPTH = 44; // 0..43

    /** The grass margin laid around the footprint. */
    static final int MARGIN = 6;

    /** How many blocks above the ground each levelled column is cleared. */
    private static final int CLEAR = 32;

    private final SudariaCanvas canvas;
    private final long seed;
    private final BlockPos middle;
    private final int ground;
    private final Rotation rotation;
    private final Random random;

    private MonasteryBuilder(SudariaCanvas canvas, long seed, BlockPos middle, Rotation rotation) {
        this.canvas = canvas;
        this.seed = seed;
        this.middle = middle;
        this.ground = middle.getY();
        this.rotation = rotation;
        // Mixing in middle's packed position gives each site its own sequence, while the same seed
        // and site always redraw the same build.
        this.random = new Random(seed ^ 0x40A57E2BL ^ middle.asLong());
    }

    /**
     * The order matters. prepare lays grass before anything else. courtyard only weathers cells
     * that are still grass, and only fills air at y 1. vines need the finished stonework.
     * muralRoom redraws the archive's south wall at z 31. Every step draws from the one shared
     * random, so reordering steps or adding draws changes every later choice for a given seed.
     */
    static void build(SudariaCanvas canvas, long seed, BlockPos middle, Rotation rotation) {
        MonasteryBuilder b = new MonasteryBuilder(canvas, seed, middle, rotation);
        b.prepare();
        b.walls();
        b.towers();
        b.gatehouse();
        b.greatHall();
        b.westRange();
        b.archive();
        b.muralRoom();
        b.roof();
        b.courtyard();
        b.vines();
        b.pieces();
    }

    /** The barrel's local spot, shared by drawing and by the world-space lookup. */
    private static final int[] BARREL = {28, 1, 8};

    /** Where the barrel sits in world space. */
    static BlockPos barrel(BlockPos middle, Rotation rotation) {
        // Shares BARREL with pieces(), so the lookup matches where the barrel is drawn.
        return local(middle, rotation, BARREL[0], BARREL[1], BARREL[2]);
    }

    /** A local coordinate to its world position under the build rotation. */
    static BlockPos local(BlockPos middle, Rotation rotation, int x, int y, int z) {
        // The literals 28 and 22 equal WIDTH / 2 and DEPTH / 2, so this agrees with at(); keep
        // them in step if the footprint changes. Example: the barrel at (28, 1, 8) becomes the
        // offset (0, 0, -14) before rotation, fourteen blocks north of middle in the local frame.
        BlockPos local = new BlockPos(x - 28, 0, z - 22).rotate(rotation);
        return middle.offset(local.getX(), y, local.getZ());
    }

    /** A spot on the archive table, in world space. */
    static BlockPos archiveMap(BlockPos middle, Rotation rotation) {
        // (48, 2, 19) is just above the table's top slabs, under the middle lantern.
        return local(middle, rotation, 48, 2, 19);
    }

    private BlockPos at(int x, int y, int z) {
        // Rotation is about middle, the precinct's centre: local (28, y, 22) always lands on
        // middle's column, whatever the rotation.
        BlockPos local = new BlockPos(x - WIDTH / 2, 0, z - DEPTH / 2)
                .rotate(rotation);
        return middle.offset(local.getX(), y, local.getZ());
    }

    private void set(int x, int y, int z, BlockState state) {
        // The state is rotated along with the position, so facing, hinge-side and vine-face
        // properties written in the local frame point the same way in world space.
        canvas.set(at(x, y, z), state.rotate(rotation));
    }

    private BlockState get(int x, int y, int z) {
        return canvas.get(at(x, y, z));
    }

    private void air(int x, int y, int z) {
        if (!get(x, y, z).isAir()) {
            // Writes only when the block is not already air.
            canvas.set(at(x, y, z), Blocks.AIR.defaultBlockState());
        }
    }

    private boolean chance(double p) {
        return random.nextDouble() < p;
    }

    /** Weathered dressed stone: mostly sound, streaked mossy, here and there fallen. */
    private BlockState wallStone(boolean low) {
        double p = random.nextDouble();
        // Low courses: 40% brick, 30% mossy, 18% cracked, 7% cobble, 5% andesite. Higher courses:
        // 55%, 20%, 13%, 7%, 5%.
        if (p < (low ? 0.40 : 0.55)) return Blocks.STONE_BRICKS.defaultBlockState();
        if (p < (low ? 0.70 : 0.75)) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        if (p < 0.88) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return p < 0.95 ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
    }

    /** The stone of ruins and rubble: broken, shifted, never square. */
    private BlockState rubbleStone() {
        // 30% cobble, 20% mossy cobble, 18% gravel, 17% cracked bricks, 15% andesite.
        double p = random.nextDouble();
        if (p < 0.30) return Blocks.COBBLESTONE.defaultBlockState();
        if (p < 0.50) return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        if (p < 0.68) return Blocks.GRAVEL.defaultBlockState();
        if (p < 0.85) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return Blocks.ANDESITE.defaultBlockState();
    }

    private BlockState stairs(Block block, Direction facing, boolean upsideDown) {
        return block.defaultBlockState().setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, upsideDown ? Half.TOP : Half.BOTTOM);
    }

    private BlockState slab(Block block, boolean top) {
        return block.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    /** Lays the grass floor over the footprint and its margin, and levels the terrain under it. */
    private void prepare() {
        // Covers x -6 to 61 and z -6 to 49, 68 by 56 columns. Every structure is drawn over this
        // grass.
        for (int x = -MARGIN; x < WIDTH + MARGIN; x++) {
            for (int z = -MARGIN; z < DEPTH + MARGIN; z++) {
                set(x, 0, z, Blocks.GRASS_BLOCK.defaultBlockState());
                BlockPos here = at(x, 0, z);
                // here.getY() is the ground height, captured for the column callback.
                canvas.column(here.getX(), here.getZ(),
                        (level, wx, wz) -> level(level, wx, here.getY(), wz));
            }
        }
    }

    /** Level one terrain column under the footprint: clear everything above the
     * ground, and fill the gap beneath it with dirt, then stone, down to solid ground. */
    private static void level(WorldGenLevel level, int x, int ground, int z) {
        for (int y = 1; y <= CLEAR; y++) {
            BlockPos at = new BlockPos(x, ground + y, z);
            if (!level.getBlockState(at).isAir()) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (int y = -1; y >= -12; y--) {
            BlockPos at = new BlockPos(x, ground + y, z);
            BlockState below = level.getBlockState(at);
            // Stops at the first solid, dry, non-replaceable block; air, fluids and replaceable
            // blocks are filled. At most 12 blocks are filled: dirt for the top three, stone
            // beneath.
            if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) break;
            level.setBlock(at, y > -4 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void walls() {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                boolean ring = x < 2 || x >= WIDTH - 2 || z < 2 || z >= DEPTH - 2;
                if (!ring) continue;
                // breach() returns 0 to 9, so every ring column keeps at least one block.
                int height = 10 - breach(x, z);
                for (int y = 1; y <= height; y++) {
                    set(x, y, z, wallStone(y <= 2));
                }
                boolean outer = x == 0 || x == WIDTH - 1 || z == 0 || z == DEPTH - 1;
                // Crenellations go only on unbroken stretches of the outermost course, on every
                // other block.
                if (height == 10 && outer && (x + z) % 2 == 0) {
                    set(x, 11, z, wallStone(false)); // short crenellations
                }
                if (height < 10) {
                    // The rubble lands two blocks inward from the broken column, just inside the
                    // curtain.
                    rubbleAt(x + (x < 2 ? 2 : x >= WIDTH - 2 ? -2 : 0),
                            z + (z < 2 ? 2 : z >= DEPTH - 2 ? -2 : 0), 1);
                }
            }
        }
    }

    /** How much to knock off the wall here: whole stretches lost to ruin. */
    private int breach(int x, int z) {
        int drop = 0;
        // The west breach is shallowest at its ends. At z 17 the base is 6 - 3 = 3, and at z 21 it
        // is 6 - 0 = 6, each plus 0 to 2.
        if (x < 2 && z >= 17 && z <= 25) drop = 6 + Math.max(0, 3 - Math.min(z - 17, 25 - z)) * -1 + random.nextInt(3);
        else if (z < 2 && x >= 42 && x <= 47) drop = 3 + random.nextInt(3);
        else if (z >= DEPTH - 2 && x >= 6 && x <= 14) drop = 7 + random.nextInt(3);
        else if (x >= WIDTH - 2 && z >= 34 && z <= 37) drop = 4 + random.nextInt(3);
        // Clamping to 9 leaves at least one course of the 10-high curtain standing.
        return Math.max(0, Math.min(9, drop));
    }

    private void towers() {
        tower(-2, -2, 8, 16, true);                    // NW
        tower(WIDTH - 6, -2, 8, 16, true);             // NE
        tower(16, -3, 6, 26, false);
        tower(34, -3, 6, 26, false);
        // The fallen south pair: only stumps and rubble.
        fallenTower(-2, DEPTH - 6, 8, 5);        // SW
        fallenTower(WIDTH - 6, DEPTH - 6, 8, 7);  // SE, tallest
    }

    /** A tower on the curtain, walls only: a gutted interior, no stairs, no roof. */
    private void tower(int x0, int z0, int size, int height, boolean crenellated) {
        for (int x = x0; x < x0 + size; x++) {
            for (int z = z0; z < z0 + size; z++) {
                boolean shell = x == x0 || x == x0 + size - 1 || z == z0 || z == z0 + size - 1;
                // Crenellated towers stand full height. Otherwise only the shell columns lose
                // up to 3 blocks off the top.
                int top = crenellated ? height : height - (shell ? random.nextInt(4) : 0);
                for (int y = 1; y <= height; y++) {
                    if (y > top) continue;
                    if (shell) set(x, y, z, wallStone(y <= 2));
                    else air(x, y, z);
                }
                if (!shell) {
                    set(x, 0, z, Blocks.STONE_BRICKS.defaultBlockState());
                } else if (crenellated && (x + z) % 2 == 0) {
                    set(x, height + 1, z, wallStone(false));
                }
            }
        }
        // A doorway on the side facing the courtyard, and slits higher up on every side.
        int mx = x0 + size / 2;
        int mz = z0 + size / 2;
        // Towers in the north half open on their south face, toward the courtyard.
        int dz = z0 < DEPTH / 2 ? z0 + size - 1 : z0;
        for (int y = 1; y <= 2; y++) air(mx, y, dz);
        // Slits sit at y 6 and 11 for a 16-high tower, and at y 6, 11, 16 and 21 for a 26-high
        // one.
        for (int y = 6; y < height - 2; y += 5) {
            air(x0, y, mz);
            air(x0 + size - 1, y, mz);
            air(mx, y, z0);
            air(mx, y, z0 + size - 1);
        }
    }

    /** A fallen tower: a broken shell of uneven height and a rubble mound in the middle. */
    private void fallenTower(int x0, int z0, int size, int height) {
        for (int x = x0; x < x0 + size; x++) {
            for (int z = z0; z < z0 + size; z++) {
                boolean shell = x == x0 || x == x0 + size - 1 || z == z0 || z == z0 + size - 1;
                if (shell) {
                    // Gives a top between 1 and height; height must be positive for nextInt.
                    int top = Math.max(1, height - random.nextInt(height));
                    for (int y = 1; y <= top; y++) set(x, y, z, wallStone(true));
                }
            }
        }
        rubbleMound(x0 + size / 2, z0 + size / 2, 3);
    }

    /** The gatehouse on the south wall: a block of masonry pierced by an arched passage. */
    private void gatehouse() {
        // With x0 = 23, the block spans x 23 to 32 and z 40 to 45, standing two blocks past the
        // curtain's outer face. The passage is x 26 to 29 and six high.
        int x0 = WIDTH / 2 - 5;
        for (int x = x0; x <= x0 + 9; x++) {
            for (int z = DEPTH - 4; z <= DEPTH + 1; z++) {
                boolean passage = x >= x0 + 3 && x <= x0 + 6;
                for (int y = 1; y <= 12; y++) {
                    if (passage && y <= 6) air(x, y, z);
                    else set(x, y, z, wallStone(y <= 2));
                }
                if ((x + z) % 2 == 0 && (z == DEPTH + 1 || x == x0 || x == x0 + 9)) {
                    set(x, 13, z, wallStone(false));
                }
                if (passage) set(x, 0, z, chance(0.5) ? Blocks.COBBLESTONE.defaultBlockState()
                        : Blocks.GRAVEL.defaultBlockState());
            }
            // Upside-down stairs round off the top corners of the passage.
            if (x == x0 + 3 || x == x0 + 6) {
                for (int z = DEPTH - 4; z <= DEPTH + 1; z++) {
                    set(x, 6, z, stairs(Blocks.STONE_BRICK_STAIRS, x == x0 + 3 ? Direction.WEST : Direction.EAST, true));
                }
            }
        }
        // A worn path runs from the gate across the margin, z 46 to 49.
        for (int z = DEPTH + 2; z < DEPTH + MARGIN; z++) {
            for (int x = x0 + 3; x <= x0 + 6; x++) {
                set(x, 0, z, chance(0.6) ? Blocks.COARSE_DIRT.defaultBlockState()
                        : Blocks.GRAVEL.defaultBlockState());
            }
        }
    }

    /** The great hall: broken side walls and a tall front wall with windows and a doorway. */
    private void greatHall() {
        int x0 = 22, x1 = 33;
        int zBack = 2, zFront = 13;
        // The floor: worn stone, cracked here and there, moss in between.
        for (int x = x0; x <= x1; x++) {
            for (int z = zBack; z <= zFront; z++) {
                set(x, 0, z, chance(0.6) ? Blocks.STONE_BRICKS.defaultBlockState()
                        : chance(0.5) ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                        : Blocks.MOSS_BLOCK.defaultBlockState());
            }
        }
        // The side walls, broken down to uneven heights.
        for (int z = zBack; z <= zFront; z++) {
            for (int x : new int[]{x0, x1}) {
                int top = 2 + random.nextInt(5);
                for (int y = 1; y <= top; y++) set(x, y, z, wallStone(y <= 2));
            }
        }
        // The front wall, rising toward the middle.
        int mid = (x0 + x1) / 2;
        for (int x = x0; x <= x1; x++) {
            // The peak is 12 at the ends, rising to 14 at x 27 and 28.
            int peak = 12 + Math.min(x - x0, x1 - x) / 2;
            for (int y = 1; y <= peak; y++) set(x, y, zFront, wallStone(y <= 2));
        }
        for (int left : new int[]{x0 + 2, x1 - 3}) {
            // Two-wide windows, their tops rounded with upside-down stairs.
            for (int y = 6; y <= 9; y++) {
                air(left, y, zFront);
                air(left + 1, y, zFront);
            }
            set(left, 9, zFront, stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
            set(left + 1, 9, zFront, stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        }
        // The doorway in the middle.
        for (int y = 1; y <= 4; y++) {
            air(mid, y, zFront);
            air(mid + 1, y, zFront);
        }
        set(mid, 4, zFront, stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        set(mid + 1, 4, zFront, stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        // A rubble heap inside the hall.
        rubbleMound(x0 + 6, zBack + 6, 3);
    }

    /** The crumbling west range along the curtain. */
    private void westRange() {
        int x1 = WIDTH / 5; // 11
        for (int z = 8; z <= DEPTH - 11; z++) {
            // z 20 and 21 leave a gap in the range's east wall.
            int top = z == 20 || z == 21 ? 0 : 1 + random.nextInt(5);
            for (int y = 1; y <= top; y++) set(x1, y, z, wallStone(y <= 2));
            for (int x = 2; x < x1; x++) set(x, 0, z, chance(0.5) ? Blocks.STONE_BRICKS.defaultBlockState()
                    : chance(0.5) ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.MOSS_BLOCK.defaultBlockState());
        }
        // Low dividing walls between the rooms.
        for (int x = 2; x < x1; x++) {
            for (int z : new int[]{8, 20, DEPTH - 11}) {
                // Heights run 0 to 3, so some stretches of divider are missing entirely.
                int top = random.nextInt(4);
                for (int y = 1; y <= top; y++) set(x, y, z, wallStone(true));
            }
        }
        rubbleMound(6, 14, 3);
        rubbleMound(6, 28, 3);
    }

    /** The archive: a long library hall in the east range. */
    private void archive() {
        int x0 = 41;
        int zN = 8, zS = 31;
        for (int x = x0; x < WIDTH - 2; x++) {
            for (int z = zN; z <= zS; z++) {
                // The east side has no wall of its own: x stops at 53, and the curtain at x 54 and
                // 55 closes the hall. The y 10 layer is a solid ceiling under the roof.
                boolean wall = x <= x0 + 1 || z == zN || z == zS;
                for (int y = 1; y <= 10; y++) {
                    if (!wall && y != 10) air(x, y, z);
                    else set(x, y, z, wallStone(y <= 2));
                }
                set(x, 0, z, chance(0.7) ? Blocks.STONE_BRICKS.defaultBlockState()
                        : Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
        }
        // Slit windows down both long walls.
        for (int z : new int[]{11, 15, 23, 27}) {
            // x 42 and x 54 are the inner courses of the two-thick west wall and of the curtain.
            for (int x : new int[]{x0 + 1, WIDTH - 2}) {
                for (int y = 1; y <= 6; y++) {
                    air(x, y, z);
                    air(x, y, z + 1);
                }
                set(x, 6, z, stairs(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, true));
                set(x, 6, z + 1, stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, true));
            }
        }
        // Small openings high in the west wall.
        for (int z : new int[]{14, 22, 26, 30}) {
            // These openings cut through both courses of the west wall.
            for (int y = 7; y <= 8; y++) {
                air(x0, y, z);
                air(x0 + 1, y, z);
            }
        }
        // A window high in the north wall.
        for (int x = x0 + 6; x <= x0 + 8; x++) {
            for (int y = 5; y <= 8; y++) air(x, y, zN);
        }
        set(x0 + 6, 8, zN, stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        set(x0 + 8, 8, zN, stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        // The double door in the west wall.
        for (int z = 19; z <= 20; z++) {
            for (int y = 1; y <= 3; y++) {
                air(x0, y, z);
                air(x0 + 1, y, z);
            }
            // The hinges sit left at z 19 and right at z 20, so the pair opens as a double door.
            BlockState door = Blocks.DARK_OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.EAST)
                    .setValue(DoorBlock.HINGE, z == 19 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT);
            set(x0 + 1, 1, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
            set(x0 + 1, 2, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        }
        // The door opening was cut three high. Refilling y 3 leaves a two-high doorway sized to
        // the two door halves.
        for (int z = 19; z <= 20; z++) {
            set(x0, 3, z, Blocks.STONE_BRICKS.defaultBlockState());
            set(x0 + 1, 3, z, Blocks.STONE_BRICKS.defaultBlockState());
        }
        // The long table down the middle of the hall, with candles on it.
        for (int z = 13; z <= 26; z++) {
            for (int x = 47; x <= 49; x++) set(x, 1, z, slab(Blocks.SPRUCE_SLAB, true));
            set(46, 1, z, stairs(Blocks.SPRUCE_STAIRS, Direction.WEST, false));
            set(50, 1, z, stairs(Blocks.SPRUCE_STAIRS, Direction.EAST, false));
        }
        // Candle groups sit at z 14, 17, 20 and 23.
        for (int z = 14; z <= 25; z += 3) {
            set(47 + random.nextInt(3), 2, z, candles(1 + random.nextInt(3)));
        }
        // Candle posts at both ends of the table.
        for (int z : new int[]{12, 27}) {
            set(48, 1, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            set(48, 2, z, Blocks.DARK_OAK_FENCE.defaultBlockState());
            set(48, 3, z, candles(3));
        }
        // Bookshelves along both long walls, leaving the windows and the door clear.
        for (int z = zN + 1; z <= zS - 1; z++) {
            boolean niche = z == 11 || z == 12 || z == 15 || z == 16 || z == 23 || z == 24 || z == 27 || z == 28;
            // Skips the window niches (z and z + 1 for 11, 15, 23 and 27) and the door at z 19 and
            // 20, with one block clear on either side.
            if (niche || z == 19 || z == 20 || z == 18 || z == 21) continue;
            // x 43 and x 53 are one block in from each long wall; chiseled shelves face into the
            // hall.
            for (int x : new int[]{x0 + 2, WIDTH - 3}) {
                for (int y = 1; y <= 3; y++) {
                    set(x, y, z, chance(0.25) ? Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                            .setValue(HorizontalDirectionalBlock.FACING, x == x0 + 2 ? Direction.EAST : Direction.WEST)
                            : Blocks.BOOKSHELF.defaultBlockState());
                }
            }
        }
        // Lecterns and barrels by the north wall.
        set(45, 1, 10, Blocks.LECTERN.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        set(51, 1, 10, Blocks.LECTERN.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        set(44, 1, 9, Blocks.BARREL.defaultBlockState());
        set(52, 1, 9, Blocks.BARREL.defaultBlockState());
        // Lanterns hanging on chains over the table.
        for (int z : new int[]{12, 19, 26}) {
            set(48, 9, z, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            set(48, 8, z, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            set(48, 7, z, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // Cobwebs in the corners of the hall.
        for (int[] c : new int[][]{{43, 9}, {53, 9}, {43, 30}, {53, 30}}) {
            set(c[0], 9, c[1], Blocks.COBWEB.defaultBlockState());
        }
    }

    /** The mural room: the nine-part Brotherhood mural on the back wall, with the
     * map's two fixed pieces laid in, candle bowls, a candlelit table and bookshelves. */
    private void muralRoom() {
        int zN = 31;
        int zS = 40;
        for (int x = 41; x < WIDTH - 2; x++) {
            for (int z = zN; z <= zS + 1; z++) {
                // z 31 is the archive's south wall, redrawn here. The doorway below is cut
                // afterwards, so it stays open. The south wall is two thick (z 40 and 41) and
                // stands inside the curtain at z 42 and 43.
                boolean wall = x <= 42 || z == zN || z >= zS;
                for (int y = 1; y <= 10; y++) {
                    if (!wall && y != 10) air(x, y, z);
                    else set(x, y, z, wallStone(y <= 2));
                }
                set(x, 0, z, chance(0.8) ? Blocks.STONE_BRICKS.defaultBlockState()
                        : Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
            }
        }
        // The doorway from the archive.
        for (int x = 47; x <= 49; x++) {
            for (int y = 1; y <= 4; y++) air(x, y, zN);
        }
        set(47, 4, zN, stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        set(49, 4, zN, stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));

        // A chiseled frame around the mural.
        int zMural = zS - 1; // 39, just inside the wall
        // The frame leaves a 3 by 3 hole at x 47 to 49, y 2 to 4, which the mural parts fill.
        for (int x = 46; x <= 50; x++) {
            for (int y = 1; y <= 5; y++) {
                boolean inside = x >= 47 && x <= 49 && y >= 2 && y <= 4;
                if (!inside) set(x, y, zMural, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
            }
        }
        // pieces() calls MuralMap.of with the same seed, so the fixed parts here and the loose
        // pieces in the barrel come from identical input.
        MuralMap map = MuralMap.of(seed);
        int[] fixed = map.fixed();
        for (int part = 0; part < 9; part++) {
            // Parts fill the 3 by 3 hole row by row from the top, with x running from 49 down to
            // 47. Seen from the room facing south, +x is on the left, so part 0 sits top-left.
            // Part 5 lands at x 47, y 3.
            int x = 49 - part % 3;
            int y = 4 - part / 3;
            set(x, y, zMural, LanteaBlocks.BROTHERHOOD_MURAL.get().defaultBlockState()
                    .setValue(BrotherhoodMuralBlock.FACING, Direction.NORTH)
                    .setValue(BrotherhoodMuralBlock.PART, part));
            // Only the two fixed parts get a piece laid in; the other seven are placed empty.
            if (part == fixed[0] || part == fixed[1]) {
                // The loop variable is not effectively final, so the lambda captures this copy.
                int laid = part;
                canvas.holds(at(x, y, zMural), entity -> {
                    if (entity instanceof BrotherhoodMuralBlockEntity place) {
                        place.lay(laid, map.piece(laid).lines(), true);
                    }
                });
            }
        }
        // Candle bowls either side of the mural.
        for (int x : new int[]{44, 52}) {
            set(x, 3, zMural, LanteaBlocks.BROTHERHOOD_CANDLE_BOWL.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        }

        // A candlelit table before the mural.
        for (int x = 46; x <= 50; x++) {
            set(x, 1, 35, slab(Blocks.SPRUCE_SLAB, true));
        }
        set(46, 2, 35, candles(3));
        set(50, 2, 35, candles(2));
        set(48, 2, 35, Blocks.LANTERN.defaultBlockState());

        // Bookshelves along both side walls.
        for (int z = 33; z <= 37; z++) {
            for (int y = 1; y <= 3; y++) {
                set(43, y, z, Blocks.BOOKSHELF.defaultBlockState());
                set(53, y, z, Blocks.BOOKSHELF.defaultBlockState());
            }
        }
        // And a hanging lantern.
        set(48, 9, 36, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
        set(48, 8, 36, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /** A pitched tile roof over the archive and the mural room. */
    private void roof() {
        // With WIDTH 56, x0 = 41, x1 = 55 and ridge = 48. The span of 14 is even, so the ridge
        // column takes a slab, and the roof climbs from y 11 to y 18.
        int x0 = WIDTH * 3 / 4 - 1, x1 = WIDTH - 1;
        int ridge = (x0 + x1) / 2;
        for (int z = 8; z <= DEPTH - 3; z++) {
            for (int k = 0; x0 + k <= ridge; k++) {
                int y = 11 + k;
                if (x0 + k == ridge && (x1 - x0) % 2 == 0) {
                    set(x0 + k, y, z, slab(Blocks.DEEPSLATE_TILE_SLAB, false));
                    if (z == 8 || z == DEPTH - 3) {
                        for (int yy = 11; yy < y; yy++) set(x0 + k, yy, z, wallStone(false));
                    }
                } else {
                    set(x0 + k, y, z, stairs(Blocks.DEEPSLATE_TILE_STAIRS, Direction.EAST, false));
                    // Mirrors the east slope; the guard keeps it from writing over the ridge.
                    if (x1 - k > ridge) set(x1 - k, y, z, stairs(Blocks.DEEPSLATE_TILE_STAIRS, Direction.WEST, false));
                    // Gable ends filled with stone under the roof line.
                    if (z == 8 || z == DEPTH - 3) {
                        // At the two gable ends (z 8 and z 41), stone fills each step down to y
                        // 11.
                        for (int yy = 11; yy < y; yy++) {
                            set(x0 + k, yy, z, wallStone(false));
                            set(x1 - k, yy, z, wallStone(false));
                        }
                    }
                }
            }
        }
    }

    /** Whatever grows in a forgotten courtyard: patchy weeds, rubble, trees. */
    private void courtyard() {
        for (int x = 2; x < WIDTH - 2; x++) {
            for (int z = 2; z < DEPTH - 2; z++) {
                // Cells already floored by earlier steps are left as they are; only grass cells
                // draw from random here.
                if (!get(x, 0, z).is(Blocks.GRASS_BLOCK)) continue;
                // Floor odds: 12% coarse dirt, 5% gravel, 4% moss, otherwise the grass stays.
                double p = random.nextDouble();
                if (p < 0.12) set(x, 0, z, Blocks.COARSE_DIRT.defaultBlockState());
                else if (p < 0.17) set(x, 0, z, Blocks.GRAVEL.defaultBlockState());
                else if (p < 0.21) set(x, 0, z, Blocks.MOSS_BLOCK.defaultBlockState());
                if (get(x, 1, z).isAir()) {
                    double q = random.nextDouble();
                    // Above the floor: 2.5% rubble, 1.5% slab, and 16% short grass where the floor
                    // is still grass.
                    if (q < 0.025) set(x, 1, z, rubbleStone());
                    else if (q < 0.04) set(x, 1, z, slab(Blocks.COBBLESTONE_SLAB, false));
                    else if (q < 0.20 && get(x, 0, z).is(Blocks.GRASS_BLOCK)) {
                        set(x, 1, z, Blocks.SHORT_GRASS.defaultBlockState());
                    }
                }
            }
        }
        // Oaks at the courtyard's fixed tree spots.
        for (int[] t : MonasteryCourtyard.TREES) {
            tree(t[0], t[1]);
        }
    }

    /** A small oak: trunk, low canopy, leaves that persist. */
    private void tree(int x, int z) {
        int height = 5 + random.nextInt(3);
        set(x, 0, z, Blocks.DIRT.defaultBlockState());
        for (int y = 1; y <= height; y++) {
            set(x, y, z, Blocks.OAK_LOG.defaultBlockState());
        }
        // Persistent leaves do not decay, however far they are from a log.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    // Weighting dy by 1.5 flattens the canopy. The trunk column at and below the
                    // top log is skipped.
                    double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 1.5);
                    if (d > 2.6 || (dx == 0 && dz == 0 && dy <= 0)) continue;
                    // Never overwrites logs, walls or earlier leaves.
                    if (!get(x + dx, height + dy, z + dz).isAir()) continue;
                    // The outer shell beyond distance 2.0 is thinned to 60%.
                    if (chance(d > 2.0 ? 0.6 : 1.0)) {
                        set(x + dx, height + dy, z + dz, leaves);
                    }
                }
            }
        }
    }

    /** Climbing vines on the stone walls. */
    private void vines() {
        for (int n = 0; n < 220; n++) {
            int x = 2 + random.nextInt(WIDTH - 4);
            int z = 2 + random.nextInt(DEPTH - 4);
            // Seeding a RandomSource from the shared random keeps the direction tied to the build
            // seed.
            Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(RandomSource.create(random.nextLong()));
            int y = 4 + random.nextInt(8);
            // x and z are local. The wall neighbour and the vine face are both in the local frame,
            // and set() rotates them together.
            BlockPos wall = new BlockPos(x, y, z).relative(side);
            if (!get(x, y, z).isAir()) continue;
            // The STONE_BRICKS tag covers plain, mossy, cracked and chiseled stone bricks;
            // cobblestone is checked separately.
            if (!(get(wall.getX(), y, wall.getZ()).is(BlockTags.STONE_BRICKS)
                    || get(wall.getX(), y, wall.getZ()).is(Blocks.COBBLESTONE))) continue;
            BlockState vine = Blocks.VINE.defaultBlockState()
                    .setValue(VineBlock.getPropertyForFace(side), true);
            int run = 2 + random.nextInt(6);
            // Each vine hangs 2 to 7 blocks, stopping at y 1 or at the first non-air block.
            for (int k = 0; k < run && y - k >= 1; k++) {
                if (!get(x, y - k, z).isAir()) break;
                set(x, y - k, z, vine);
            }
        }
    }

    /** A rough mound of tumbled stone. */
    private void rubbleMound(int cx, int cz, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // With radius 3, the centre gets 3.5 * 1.1 = 3.85 plus jitter in [-0.5, 0.5), so
                // it is 3 or 4 high. At d = 3 the value is 0.55, so 0 or 1 high. The corners go
                // negative and place nothing.
                int height = (int) Math.round((radius + 0.5 - d) * 1.1 + (random.nextDouble() - 0.5));
                for (int y = 1; y <= height; y++) {
                    set(cx + dx, y, cz + dz, y == height && chance(0.4)
                            ? slab(Blocks.COBBLESTONE_SLAB, false) : rubbleStone());
                }
            }
        }
    }

    /** A few stones dropped beside a fallen wall. */
    private void rubbleAt(int x, int z, int height) {
        for (int y = 1; y <= height; y++) {
            if (get(x, y, z).isAir() && chance(0.5)) set(x, y, z, rubbleStone());
        }
    }

    private BlockState candles(int count) {
        // A candle block holds 1 to 4 candles; counts are clamped to that range.
        return Blocks.CANDLE.defaultBlockState()
                .setValue(CandleBlock.CANDLES, Math.max(1, Math.min(4, count)))
                .setValue(CandleBlock.LIT, Boolean.TRUE);
    }

    /** The barrel holding two of the map's loose pieces. */
    private void pieces() {
        MuralMap map = MuralMap.of(seed);
        List<Integer> loose = map.loose();
        set(BARREL[0], 0, BARREL[2], Blocks.COBBLESTONE.defaultBlockState());
        set(BARREL[0], BARREL[1], BARREL[2], Blocks.BARREL.defaultBlockState());
        // Slots 12 and 13 get the first two loose pieces.
        canvas.holds(at(BARREL[0], BARREL[1], BARREL[2]), entity -> {
            // Pieces are placed only if the canvas hands back a barrel entity; anything else is
            // skipped without error.
            if (entity instanceof BarrelBlockEntity barrel) {
                for (int k = 0; k < 2; k++) {
                    // There must be at least two loose pieces; with fewer, get throws.
                    int piece = loose.get(k);
                    barrel.setItem(12 + k, BrotherhoodMapPieceItem.of(
                            LanteaItems.BROTHERHOOD_MAP_PIECE.get(),
                            piece, map.piece(piece).lines()));
                }
            }
        });
    }
}
