package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.block.BrotherhoodCandleBowlBlock;
import io.github.branelia.lantea.block.BrotherhoodLedgeBlock;
import io.github.branelia.lantea.block.BrotherhoodMandalaBlock;
import io.github.branelia.lantea.block.BrotherhoodPedestalBlock;
import io.github.branelia.lantea.block.BrotherhoodPedestalSideBlock;
import io.github.branelia.lantea.block.BrotherhoodTabletBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodPedestalBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodTabletBlockEntity;
import io.github.branelia.lantea.core.brotherhood.LockClues;
import io.github.branelia.lantea.core.brotherhood.MandalaAlcove;
import io.github.branelia.lantea.core.brotherhood.StarSquares;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Builds the Brotherhood chamber below a given position, reached by a ladder shaft.
 *
 * <p>The hall is laid out in a fixed local frame - u depth into the hall (toward -Z), v across (+X),
 * y height above the floor - and offset from an origin below the given feet position.
 */
public final class BrotherhoodChamber {

    /** How far below the feet position the chamber floor lies. */
    public static final int DEPTH = 12;

    /**
     * The nave spans u 7 to 25, so these rows are its two ends and the gaps between the alcoves at
     * u 8-12, 14-18 and 20-24.
     */
    private static final int[] PILASTERS = {7, 13, 19, 25};
    static final int PEDESTAL_V = 5;
    static final int PEDESTAL_U = 16;

    /**
     * Whether the cell is one of the three cells taken by the pedestal and its side pieces.
     */
    static boolean pedestal(int v, int u, int y) {
        // This matches the three cells build fills: u 15 to 17 at v 5 on the floor.
        return v == PEDESTAL_V && y == 0 && Math.abs(u - PEDESTAL_U) <= 1;
    }

    private BrotherhoodChamber() {
    }

    /** A cell in hall-local space: v across the nave, u deep into the hall, y above the floor. */
    private record Cell(int v, int u, int y) {
        Cell to(int dv, int du, int dy) {
            return new Cell(v + dv, u + du, y + dy);
        }
    }

    /**
     * Carves and furnishes the hall, and stands the mandala.
     *
     * @return the world position of the pedestal
     */
    public static BlockPos build(ServerLevel level, BlockPos feet) {
        // The -12 matches DEPTH. The -4 puts the feet at v = 4, u = 0, the ladder column of the
        // shaft.
        BlockPos origin = feet.offset(-4, -DEPTH, 0);
        long seed = level.getSeed();
        // The same world seed and feet position always rebuild the same chamber.
        Random random = new Random(seed ^ feet.asLong());

        Set<Cell> air = new HashSet<>();

        // The landing at the foot of the shaft.
        open(air, 1, 8, 0, 6, 0, 3);

        // The shaft up to the surface.
        open(air, 4, 5, 0, 1, 4, 11);

        // The nave.
        open(air, 0, 9, 7, 25, 0, 5);

        // Three alcoves off each long wall.
        for (int start : new int[] {8, 14, 20}) {
            // The alcoves sit one cell outside the nave walls (v 0 to 9) and are lower than the
            // nave.
            open(air, -1, -1, start, start + 4, 0, 3);
            open(air, 10, 10, start, start + 4, 0, 3);
        }

        // The altar chamber, one step up from the nave.
        open(air, 1, 8, 26, 31, 1, 5);

        // Everything around the layout that is not already solid becomes dirt.
        for (int v = -3; v <= 12; v++) {
            for (int u = -2; u <= 33; u++) {
                // The y = 11 layer is not filled; the shaft cap covers it.
                for (int y = -1; y < 11; y++) {
                    BlockPos at = at(origin, v, y, u);
                    BlockState here = level.getBlockState(at);
                    if (air.contains(new Cell(v, u, y))) {
                        continue;
                    }
                    // Existing solid blocks are kept. Only air, replaceable or fluid-filled cells
                    // become dirt.
                    if (here.isAir() || here.canBeReplaced() || !here.getFluidState().isEmpty()) {
                        set(level, at, Blocks.DIRT.defaultBlockState());
                    }
                }
            }
        }

        // Dress the hull. A shell cell takes its material from the face it borders: the floor is earth or
        // flagstone, the ceiling is cobble and stone, the walls are masonry.
        Map<Cell, BlockState> shell = new HashMap<>();
        List<Cell> open = new ArrayList<>(air);
        // HashSet order is not stable, so the open cells are sorted by u, then v, then y. The
        // shell draws from the seeded random in this order and the first face to reach a cell
        // keeps it, so the same seed and position always give the same hall.
        open.sort((first, second) -> first.u != second.u ? Integer.compare(first.u, second.u)
                : first.v != second.v ? Integer.compare(first.v, second.v) : Integer.compare(first.y, second.y));
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (Cell c : open) {
            for (int[] d : sides) {
                Cell n = c.to(d[0], d[1], d[2]);
                // A cell already dressed keeps its first material. Cells at y = DEPTH or above are
                // at the feet level or higher, so the shell never covers the surface around the
                // shaft.
                if (air.contains(n) || shell.containsKey(n) || n.y >= DEPTH) {
                    continue;
                }
                BlockState state;
                // A floor below the altar chamber (u 26 and up) is paved. Elsewhere the floor is
                // earth.
                if (d[2] == -1) {
                    state = n.u >= 26 ? paved(random) : earth(random);
                } else if (d[2] == 1) {
                    state = ceiling(random);
                } else if (isPilaster(n)) {
                    // Pilaster cells sit on the alcove wall lines, v -1 and 10, between the
                    // alcoves.
                    state = n.y == 0 || n.y == 4 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                            : Blocks.STONE_BRICKS.defaultBlockState();
                } else {
                    // Only the bottom wall row can draw mossy cobblestone.
                    state = wall(random, n.y == 0);
                }
                shell.put(n, state);
            }
        }

        // The panel behind the mandala, with corner pieces at its four corners.
        for (int u = 14; u <= 18; u++) {
            for (int y = 0; y <= 3; y++) {
                boolean corner = (u == 14 || u == 18) && (y == 0 || y == 3);
                // These entries overwrite whatever the hull gave the wall behind the east alcove.
                shell.put(new Cell(11, u, y), corner ? LanteaBlocks.BROTHERHOOD_PANEL_CORNER.get().defaultBlockState()
                        : LanteaBlocks.BROTHERHOOD_PANEL.get().defaultBlockState());
            }
        }

        // Clear the open cells first, then lay the shell.
        for (Cell c : open) {
            set(level, at(origin, c.v, c.y, c.u), Blocks.AIR.defaultBlockState());
        }
        shell.forEach((cell, state) -> set(level, at(origin, cell.v, cell.y, cell.u), state));

        // Swap the blocks around the mandala's alcove for unbreakable variants.
        for (int[] c : MandalaAlcove.box()) {
            // Entries are {v, u, y}, while at() takes (v, y, u), hence index 2 before index 1. The
            // block already placed is read back and swapped.
            BlockPos at = at(origin, c[0], c[2], c[1]);
            set(level, at, unbreakable(level.getBlockState(at)));
        }

        // Beams across the ceiling at each pilaster.
        for (int u : PILASTERS) {
            for (int v = 0; v <= 9; v++) {
                // Only open cells take beam blocks; solid cells are skipped.
                put(level, origin, air, v, 5, u, Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
        }
        // A cornice where each wall meets the ceiling, skipped over the pilasters.
        for (int u = 7; u <= 25; u++) {
            if (!isPilasterRow(u)) {
                put(level, origin, air, 0, 5, u, cornice(Direction.WEST));
                put(level, origin, air, 9, 5, u, cornice(Direction.EAST));
            }
        }
        for (int u = 2; u <= 6; u++) {
            put(level, origin, air, 1, 3, u, cornice(Direction.WEST));
            put(level, origin, air, 8, 3, u, cornice(Direction.EAST));
        }

        // The step up into the altar chamber.
        for (int v = 1; v <= 8; v++) {
            // The slab fills the last nave row at y = 0, half a block below the altar floor at y =
            // 1.
            put(level, origin, air, v, 0, 25, Blocks.STONE_BRICK_SLAB.defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        }

        // Cap the top of the shaft.
        Random bricks = new Random(seed ^ 0xC0E570E5L);
        for (int v = 4; v <= 5; v++) {
            for (int u = 0; u <= 1; u++) {
                set(level, at(origin, v, 11, u), pick(bricks,
                        new Block[] {Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS},
                        new float[] {0.5F, 0.3F, 0.2F}));
                // The cap cells leave the air set, so the ladder and later puts cannot overwrite
                // them.
                air.remove(new Cell(v, u, 11));
            }
        }

        // The ladder up the shaft.
        for (int y = 0; y < DEPTH - 1; y++) {
            put(level, origin, air, 4, y, 0, Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.NORTH));
        }

        // The pedestal and its two side pieces.
        BlockPos pedestalAt = at(origin, PEDESTAL_V, 0, PEDESTAL_U);
        put(level, origin, air, PEDESTAL_V, 0, PEDESTAL_U,
                LanteaBlocks.BROTHERHOOD_PEDESTAL.get().defaultBlockState()
                        .setValue(BrotherhoodPedestalBlock.FACING, Direction.EAST));
        put(level, origin, air, PEDESTAL_V, 0, PEDESTAL_U + 1,
                LanteaBlocks.BROTHERHOOD_PEDESTAL_SIDE.get().defaultBlockState()
                        .setValue(BrotherhoodPedestalSideBlock.FACING, Direction.SOUTH)
                        .setValue(BrotherhoodPedestalSideBlock.RIGHT, false));
        put(level, origin, air, PEDESTAL_V, 0, PEDESTAL_U - 1,
                LanteaBlocks.BROTHERHOOD_PEDESTAL_SIDE.get().defaultBlockState()
                        .setValue(BrotherhoodPedestalSideBlock.FACING, Direction.NORTH)
                        .setValue(BrotherhoodPedestalSideBlock.RIGHT, true));

        // The three-by-three mandala in the east alcove, facing west.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Row r runs from y = 3 down and column c from u = 17 down. Part 4 (r = 1, c = 1)
                // is at y = 2, u = 16, the centre linked below.
                put(level, origin, air, 10, 3 - r, 17 - c,
                        LanteaBlocks.BROTHERHOOD_MANDALA.get().defaultBlockState()
                                .setValue(BrotherhoodMandalaBlock.FACING, Direction.WEST)
                                .setValue(BrotherhoodMandalaBlock.PART, r * 3 + c));
            }
        }
        if (level.getBlockEntity(pedestalAt) instanceof BrotherhoodPedestalBlockEntity pedestal) {
            pedestal.link(at(origin, 10, 2, 16)); // the mandala's centre cell
            // Start with the pieces already laid, in an unsolved order.
            int[] laid = mixed(random);
            for (int seat = 0; seat < laid.length; seat++) {
                // Each piece is stamped 200 ticks before the current game time.
                pedestal.lay(seat, laid[seat], level.getGameTime() - 200L);
            }
        }

        // The tablets: the rule first, then the seed's clues, two to a row on the panel.
        List<LockClues.Clue> tablets = new ArrayList<>();
        tablets.add(LockClues.RULE);
        tablets.addAll(LockClues.of(seed));
        int rows = (tablets.size() + 1) / 2;
        for (int i = 0; i < tablets.size(); i++) {
            // Rows fill downward from y = 3 when there are three or more, else from y = 2. Five
            // tablets land at y 3, 3, 2, 2, 1. Eight reach y = 0; a ninth would fall at y = -1,
            // below the panel.
            int y = (rows >= 3 ? 3 : 2) - i / 2;
            // Even entries go to u = 18 and odd ones to u = 14. The panel at v = 11 is shell, not
            // air, so this uses set rather than put.
            inscribe(level, at(origin, 11, y, i % 2 == 0 ? 18 : 14), tablets.get(i));
        }

        // Candles on fence posts, and lanterns hanging on chains down the middle of the nave.
        for (int[] ps : new int[][] {{0, 13}, {9, 13}, {0, 19}, {9, 19}, {1, 5}, {8, 5}}) {
            put(level, origin, air, ps[0], 0, ps[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
            put(level, origin, air, ps[0], 1, ps[1], candles(3));
        }
        for (int u : new int[] {10, 16, 22}) {
            put(level, origin, air, 4, 5, u, Blocks.CHAIN.defaultBlockState());
            put(level, origin, air, 4, 4, u, Blocks.CHAIN.defaultBlockState());
            put(level, origin, air, 4, 3, u, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        // Candle bowls on the walls, each facing into the room.
        for (int[] b : new int[][] {{1, 3, 1}, {8, 3, -1}, {-1, 10, 1}, {10, 10, -1}, {-1, 22, 1}, {10, 22, -1}}) {
            put(level, origin, air, b[0], 2, b[1], LanteaBlocks.BROTHERHOOD_CANDLE_BOWL.get()
                    .defaultBlockState()
                    .setValue(BrotherhoodCandleBowlBlock.FACING,
                            b[2] > 0 ? Direction.EAST : Direction.WEST));
        }

        // The ledge along the back of the altar chamber, legs at its ends, with candles on most of it.
        for (int v = 2; v <= 7; v++) {
            put(level, origin, air, v, 1, 31, LanteaBlocks.BROTHERHOOD_LEDGE.get().defaultBlockState()
                    .setValue(BrotherhoodLedgeBlock.FACING, Direction.SOUTH)
                    .setValue(BrotherhoodLedgeBlock.LEG, v == 2 || v == 7));
            if (random.nextFloat() < 0.85F) {
                put(level, origin, air, v, 2, 31, candles(1 + random.nextInt(4)));
            }
        }

        // Cobwebs in the upper corners, and hanging roots near the walls.
        List<Cell> tops = new ArrayList<>();
        for (Cell c : open) {
            // The air check is needed because put has removed cells already furnished. The shaft
            // columns are left out.
            if (air.contains(c) && !air.contains(c.to(0, 0, 1)) && !(c.v >= 4 && c.v <= 5 && c.u <= 1)) {
                tops.add(c); // not inside the shaft
            }
        }
        List<Cell> corners = new ArrayList<>();
        for (Cell c : tops) {
            int solid = 0;
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                solid += air.contains(c.to(d[0], d[1], 0)) ? 0 : 1;
            }
            // Two or more solid horizontal neighbours mark a corner or a narrow spot.
            if (solid >= 2) {
                corners.add(c);
            }
        }
        Collections.shuffle(corners, random);
        for (Cell c : corners.subList(0, Math.min(14, corners.size()))) {
            put(level, origin, air, c.v, c.y, c.u, Blocks.COBWEB.defaultBlockState());
        }
        List<Cell> nearWalls = new ArrayList<>();
        for (Cell c : tops) {
            // Cells taken by cobwebs have left the air set and are skipped.
            if (air.contains(c) && (c.v <= 2 || c.v >= 7)) {
                nearWalls.add(c);
            }
        }
        Collections.shuffle(nearWalls, random);
        for (Cell c : nearWalls.subList(0, Math.min(16, nearWalls.size()))) {
            put(level, origin, air, c.v, c.y, c.u, Blocks.HANGING_ROOTS.defaultBlockState());
        }
        // Vines on the side walls, running a little way down.
        List<Cell> beside = new ArrayList<>();
        for (Cell c : open) {
            // This keeps cells at y 2 or above, past the shaft rows, with solid on at least one
            // side.
            if (air.contains(c) && c.y >= 2 && c.u > 1 && (!air.contains(c.to(-1, 0, 0)) || !air.contains(c.to(1, 0, 0)))) {
                beside.add(c);
            }
        }
        Collections.shuffle(beside, random);
        for (Cell c : beside.subList(0, Math.min(12, beside.size()))) {
            // A neighbour filled by put is in neither air nor the shell, so vines never grow on
            // furnishings.
            boolean west = !air.contains(c.to(-1, 0, 0)) && isWall(shell, c.to(-1, 0, 0));
            boolean east = !air.contains(c.to(1, 0, 0)) && isWall(shell, c.to(1, 0, 0));
            if (!west && !east) {
                continue; // no plain wall on either side to grow on
            }
            BlockState vine = Blocks.VINE.defaultBlockState()
                    .setValue(west ? VineBlock.WEST : VineBlock.EAST, true);
            int run = 1 + random.nextInt(3);
            // The run of 1 to 3 stops at the first cell that is no longer open.
            for (int k = 0; k < run && put(level, origin, air, c.v, c.y - k, c.u, vine); k++) {
            }
        }
        return pedestalAt;
    }

    /** Sets a clue-bearing tablet at the given position. */
    private static void inscribe(ServerLevel level, BlockPos at, LockClues.Clue clue) {
        set(level, at, LanteaBlocks.BROTHERHOOD_TABLET.get().defaultBlockState()
                .setValue(BrotherhoodTabletBlock.FACING, Direction.WEST));
        if (level.getBlockEntity(at) instanceof BrotherhoodTabletBlockEntity tablet) {
            tablet.inscribe(clue);
        }
    }

    /**
     * A random arrangement of the pieces 1 to 9 with 5 in the centre seat, redrawn until it is not a star.
     */
    static int[] mixed(Random random) {
        List<Integer> others = new ArrayList<>(List.of(1, 2, 3, 4, 6, 7, 8, 9));
        int[] laid = new int[9];
        do {
            Collections.shuffle(others, random);
            int i = 0;
            for (int seat = 0; seat < 9; seat++) {
                laid[seat] = seat == 4 ? 5 : others.get(i++);
            }
        } while (StarSquares.isStar(laid));
        return laid;
    }

    private static BlockPos at(BlockPos origin, int v, int y, int u) {
        // Arguments run (v, y, u), not the (v, u, y) order of Cell. v maps to +X and u to -Z, so u
        // = 3 lies three blocks north of the origin.
        return origin.offset(v, y, -u);
    }

    private static void open(Set<Cell> air, int v0, int v1, int u0, int u1, int y0, int y1) {
        for (int v = v0; v <= v1; v++) {
            for (int u = u0; u <= u1; u++) {
                for (int y = y0; y <= y1; y++) {
                    air.add(new Cell(v, u, y));
                }
            }
        }
    }

    /** Places a block in a cell that is still open, returning whether it was. */
    private static boolean put(ServerLevel level, BlockPos origin, Set<Cell> air, int v, int y, int u, BlockState state) {
        // A cell can be filled only once. After its first put it leaves the air set, so later puts
        // there are refused and later decoration passes skip it.
        if (air.remove(new Cell(v, u, y))) {
            set(level, at(origin, v, y, u), state);
            return true;
        }
        return false;
    }

    private static boolean isWall(Map<Cell, BlockState> shell, Cell c) {
        BlockState state = shell.get(c);
        return state != null && !(state.getBlock() instanceof StairBlock);
    }

    private static boolean isPilasterRow(int u) {
        for (int p : PILASTERS) {
            if (p == u) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPilaster(Cell c) {
        return isPilasterRow(c.u) && (c.v == -1 || c.v == 10);
    }

    /**
     * The unbreakable stand-in for a block. Blocks already at negative hardness pass through untouched;
     * others map to a registered variant, and anything unrecognised falls back to the Brotherhood stone.
     */
    public static BlockState unbreakable(BlockState state) {
        // A negative destroy time already marks a block as unbreakable.
        if (state.getBlock().defaultDestroyTime() < 0f) {
            return state; // already unbreakable
        }
        Block copy;
        if (state.getBlock() == Blocks.STONE_BRICKS) {
            copy = LanteaBlocks.BROTHERHOOD_STONE_BRICKS.get();
        } else if (state.getBlock() == Blocks.MOSSY_STONE_BRICKS) {
            copy = LanteaBlocks.BROTHERHOOD_MOSSY_STONE_BRICKS.get();
        } else if (state.getBlock() == Blocks.CRACKED_STONE_BRICKS) {
            copy = LanteaBlocks.BROTHERHOOD_CRACKED_STONE_BRICKS.get();
        } else if (state.getBlock() == Blocks.CHISELED_STONE_BRICKS) {
            copy = LanteaBlocks.BROTHERHOOD_PANEL_CORNER.get();
        } else if (state.getBlock() == Blocks.POLISHED_ANDESITE) {
            copy = LanteaBlocks.BROTHERHOOD_PANEL.get();
        } else if (state.getBlock() == Blocks.ROOTED_DIRT) {
            copy = LanteaBlocks.BROTHERHOOD_ROOTED_DIRT.get();
        } else if (state.getBlock() == Blocks.COARSE_DIRT) {
            copy = LanteaBlocks.BROTHERHOOD_COARSE_DIRT.get();
        } else if (state.is(BlockTags.DIRT)) {
            copy = LanteaBlocks.BROTHERHOOD_DIRT.get();
        } else {
            copy = LanteaBlocks.BROTHERHOOD_STONE.get();
        }
        return copy.defaultBlockState();
    }

    private static BlockState cornice(Direction wall) {
        return Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, wall)
                .setValue(StairBlock.HALF, Half.TOP);
    }

    private static BlockState candles(int n) {
        return Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, n).setValue(CandleBlock.LIT, true);
    }

    /**
     * r is compared against running totals of the weights. With {0.5, 0.3, 0.2}, r = 0.65 passes
     * 0.5 and stops at 0.8, picking the second block.
     */
    private static BlockState pick(Random random, Block[] blocks, float[] weights) {
        float r = random.nextFloat();
        float acc = 0f;
        for (int i = 0; i < blocks.length; i++) {
            acc += weights[i];
            if (r <= acc) {
                return blocks[i].defaultBlockState();
            }
        }
        // This is reached only if the weights sum to less than r, for example through float
        // rounding.
        return blocks[blocks.length - 1].defaultBlockState();
    }

    private static BlockState wall(Random random, boolean low) {
        return low
                ? pick(random, new Block[] {Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
                Blocks.MOSSY_COBBLESTONE}, new float[] {0.40F, 0.38F, 0.17F, 0.05F})
                : pick(random, new Block[] {Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS},
                new float[] {0.55F, 0.22F, 0.23F});
    }

    private static BlockState ceiling(Random random) {
        return pick(random, new Block[] {Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE, Blocks.ANDESITE},
                new float[] {0.50F, 0.22F, 0.18F, 0.10F});
    }

    private static BlockState earth(Random random) {
        return pick(random, new Block[] {Blocks.ROOTED_DIRT, Blocks.DIRT, Blocks.COARSE_DIRT},
                new float[] {0.50F, 0.25F, 0.25F});
    }

    private static BlockState paved(Random random) {
        return pick(random, new Block[] {Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS},
                new float[] {0.60F, 0.25F, 0.15F});
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        QuietBuild.set(level, pos, state, Block.UPDATE_CLIENTS);
    }
}
