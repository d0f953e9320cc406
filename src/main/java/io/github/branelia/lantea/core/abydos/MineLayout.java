package io.github.branelia.lantea.core.abydos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The geometry of the naquadah mine: an elliptical pit of
 * terraces, a road spiralling down them, ore in the lower walls,
 * a hoist on the north rim and a few barrels and pots on the
 * floor and ledges.
 *
 * Pure, a map from cells to blocks with no server underneath.
 */
public final class MineLayout {

    /** The rim's half-widths along x and z. */
    public static final double RIM_X = 17;
    /**
     * Terrace k has half-widths 17 - 2k by 13 - 2k, down to 7 by 3 for terrace 5.
     */
    public static final double RIM_Z = 13;

    /** The number of terraces. */
    public static final int TERRACES = 6;

    /** How far each terrace drops below the one above. */
    public static final int TERRACE_DEPTH = 4;

    /** How much each terrace's radii shrink from the one above. */
    public static final double TERRACE_STEP = 2;

    /** The floor of the deepest terrace. */
    public static final int FLOOR = TERRACES * -TERRACE_DEPTH;
    /** The pit is cleared up to this height. */
    public static final int CLEARED_ABOVE = 12;
    /** The highest an ore block may be. */
    public static final int ORE_TOP = FLOOR + 16;

    /** The fewest and the most ore blocks placed. */
    public static final int ORE_MIN = 120;
    public static final int ORE_MAX = 160;

    /** The length of the road's slope on each terrace, in blocks around the ring. */
    private static final double SLOPE_LENGTH = 14.0;

    /** The level stretch, in blocks around the ring, between one terrace's slope and the next. */
    private static final double LEVEL_BETWEEN = 4.0;

    /**
     * What the builder names a block: a palette key, not a
     * {@code BlockState}, so the core stays off Minecraft's types.
     */
    public enum Kind {
        AIR, WALL, ROAD, SLAB, NAQUADAH_ORE,
        OAK_LOG, OAK_PLANKS, OAK_FENCE, CHAIN, CAULDRON, BARREL,
        DECORATED_POT
    }

    public record Cell(int x, int y, int z) {
    }

    private final Map<Cell, Kind> blocks = new HashMap<>();
    private final Set<Long> road = new HashSet<>();

    private MineLayout() {
    }

    /** The whole mine, deterministic in the seed. */
    public static MineLayout build(long seed) {
        MineLayout layout = new MineLayout();
        // Order matters. road reshapes the pit, veins skips road columns, and floor sets things
        // only in open air over rock or ore left by the others.
        layout.pit();
        layout.road();
        layout.veins(new Random(seed));
        layout.hoist();
        // A separate generator keeps the pots from moving when veins draws more or fewer numbers.
        layout.floor(new Random(seed ^ 0x5deece66dL));
        return layout;
    }

    public Map<Cell, Kind> blocks() {
        return blocks;
    }

    /**
     * Which terrace a rim-relative column belongs to, 0 being the
     * outermost, or {@code -1} outside the rim. Terrace k is the
     * ellipse {@code x²/(17-2k)² + z²/(13-2k)² ≤ 1}.
     */
    public static int terrace(int x, int z) {
        // The ellipses shrink as k grows, so the last one that holds the column is its deepest
        // terrace.
        int deepest = -1;
        for (int k = 0; k < TERRACES; k++) {
            double rx = RIM_X - TERRACE_STEP * k;
            double rz = RIM_Z - TERRACE_STEP * k;
            if ((x / rx) * (x / rx) + (z / rz) * (z / rz) <= 1.0) {
                deepest = k;
            }
        }
        return deepest;
    }

    /** The height of the floor block under a column; 0 outside the pit. */
    public static int floorAt(int x, int z) {
        int k = terrace(x, z);
        // Terrace 0 floors at -4 and terrace 5 at -24, which is FLOOR.
        return k < 0 ? 0 : -TERRACE_DEPTH * (k + 1);
    }

    /** Where walking on a terrace puts your feet: one above its floor. */
    public static int surfaceOf(int terrace) {
        // surfaceOf(-1) is 0, the ground, which road uses as the top of the first slope.
        return terrace < 0 ? 0 : -TERRACE_DEPTH * (terrace + 1) + 1;
    }

    private void pit() {
        int reachX = (int) Math.ceil(RIM_X);
        int reachZ = (int) Math.ceil(RIM_Z);
        for (int x = -reachX; x <= reachX; x++) {
            for (int z = -reachZ; z <= reachZ; z++) {
                if (terrace(x, z) < 0) {
                    continue;
                }
                int floor = floorAt(x, z);
                // Air rises from just over the floor up to CLEARED_ABOVE, so the space over the
                // rim is cleared too.
                for (int y = floor + 1; y <= CLEARED_ABOVE; y++) {
                    blocks.put(new Cell(x, y, z), Kind.AIR);
                }
                blocks.put(new Cell(x, floor, z), Kind.WALL);
            }
        }
        // Below ground, every open side and bottom of the air is walled in.
        for (Cell air : List.copyOf(blocks.keySet())) {
            if (blocks.get(air) != Kind.AIR || air.y() >= 0) {
                continue;
            }
            for (Cell next : sides(air)) {
                if (!blocks.containsKey(next)) {
                    blocks.put(next, Kind.WALL);
                }
            }
        }
    }

    /**
     * The road down the pit: on each terrace a slope of
     * {@link #SLOPE_LENGTH} blocks around the ring falls from the
     * terrace above to this one, each slope starting
     * {@link #LEVEL_BETWEEN} blocks past where the last one ended.
     */
    private void road() {
        int reachX = (int) Math.ceil(RIM_X);
        int reachZ = (int) Math.ceil(RIM_Z);
        double start = 0;
        for (int k = 0; k < TERRACES; k++) {
            // The radii are taken half a step inside terrace k's edge, and max keeps them at least
            // 1. For terrace 0 they are 16 and 12 with a mean of 14, so the slope spans 1 radian
            // and falls from 0 to -3.
            double rx = Math.max(1, RIM_X - TERRACE_STEP * (k + 0.5));
            double rz = Math.max(1, RIM_Z - TERRACE_STEP * (k + 0.5));
            double radius = (rx + rz) / 2;
            double slope = SLOPE_LENGTH / radius;
            double top = surfaceOf(k - 1);
            double bottom = surfaceOf(k);
            for (int x = -reachX; x <= reachX; x++) {
                for (int z = -reachZ; z <= reachZ; z++) {
                    if (terrace(x, z) != k) {
                        continue;
                    }
                    // Scaling x and z by the radii measures the angle as if the ellipse were a
                    // circle.
                    double along = angle(x / rx, z / rz) - start;
                    // start keeps growing past 2π. Wrapping along back into 0 to 2π lets a slope
                    // run across angle 0.
                    along -= Math.floor(along / (2 * Math.PI)) * 2 * Math.PI;
                    if (along > slope) {
                        continue;
                    }
                    // Heights are rounded to half blocks.
                    double height = Math.round((top + (bottom - top) * along / slope) * 2) / 2.0;
                    raise(x, z, floorAt(x, z), height);
                    road.add(column(x, z));
                }
            }
            // LEVEL_BETWEEN is turned into radians at this ring's radius before the next slope
            // starts.
            start += slope + LEVEL_BETWEEN / radius;
        }
    }

    /**
     * Fills a column from the floor up to a road height: full
     * blocks with a road block on top, and a slab above where the
     * height ends on a half block.
     */
    private void raise(int x, int z, int floor, double height) {
        // A height of -1.5 over a floor at -4 gives wall at -4, road at -3 and a slab at -2. A
        // height of 0 puts the road at -1 with no slab.
        int whole = (int) Math.floor(height);
        for (int y = floor; y < whole; y++) {
            blocks.put(new Cell(x, y, z), y == whole - 1 ? Kind.ROAD : Kind.WALL);
        }
        if (height > whole) {
            blocks.put(new Cell(x, whole, z), Kind.SLAB);
        }
    }

    /** The angle of a point, from 0 to 2π. */
    private static double angle(double x, double z) {
        double a = Math.atan2(z, x);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    /**
     * Masking z keeps a negative z from overwriting x in the high half.
     */
    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** Whether the road runs over a column. */
    public boolean onRoad(int x, int z) {
        return road.contains(column(x, z));
    }

    /**
     * The ore: {@link #ORE_MIN} to {@link #ORE_MAX} blocks, two
     * thirds in the exposed walls no higher than {@link #ORE_TOP},
     * in small clusters, and the rest in the rock just behind
     * them.
     */
    private void veins(Random random) {
        List<Cell> faces = new ArrayList<>();
        List<Cell> behind = new ArrayList<>();
        // HashMap order is not fixed, so these lists are sorted before shuffling. That way the
        // shuffle alone decides the order.
        for (Map.Entry<Cell, Kind> wall : blocks.entrySet()) {
            Cell cell = wall.getKey();
            if (wall.getValue() == Kind.WALL
                    && cell.y() <= ORE_TOP
                    && cell.y() >= FLOOR
                    && !onRoad(cell.x(), cell.z())) {
                faces.add(cell);
            }
        }
        faces.sort(MineLayout::compare);
        Set<Cell> taken = new HashSet<>();
        for (Cell face : faces) {
            for (Cell next : sides(face)) {
                // Behind cells have no entry at all, so they are rock the pit never touched. taken
                // keeps a cell shared by two faces from being listed twice.
                if (!blocks.containsKey(next)
                        && next.y() <= ORE_TOP
                        && taken.add(next)) {
                    behind.add(next);
                }
            }
        }
        behind.sort(MineLayout::compare);
        Collections.shuffle(faces, random);
        Collections.shuffle(behind, random);
        // The total is 120 to 160 inclusive. Two thirds of it, rounded down, go in faces: 80 of
        // 120, or 106 of 160.
        int total = ORE_MIN + random.nextInt(ORE_MAX - ORE_MIN + 1);
        int inFaces = total * 2 / 3;
        int placed = 0;
        for (Cell face : faces) {
            if (placed >= inFaces) {
                break;
            }
            if (blocks.get(face) == Kind.NAQUADAH_ORE) {
                continue; // Already ore from an earlier cluster.
            }
            blocks.put(face, Kind.NAQUADAH_ORE);
            placed++;
            for (Cell next : sides(face)) {
                // A neighbour becomes ore one time in three, and sides never looks upward.
                if (placed < inFaces
                        && blocks.get(next) == Kind.WALL
                        && next.y() <= ORE_TOP
                        && !onRoad(next.x(), next.z())
                        && random.nextInt(3) == 0) {
                    blocks.put(next, Kind.NAQUADAH_ORE);
                    placed++;
                }
            }
        }
        // Whatever share the faces did not take is placed here, along with the last third.
        for (Cell cell : behind) {
            if (placed >= total) {
                break;
            }
            blocks.put(cell, Kind.NAQUADAH_ORE);
            placed++;
        }
    }

    /**
     * The hoist on the north rim: two log posts under a plank
     * beam, a plank arm reaching four blocks south over the pit,
     * and a chain from its end down to a cauldron.
     */
    private void hoist() {
        // z -14 is just outside the rim at 13, so the posts stand beside the pit, and the arm
        // reaches z -10.
        int z = -14;
        for (int x : new int[]{-2, 2}) {
            for (int y = 0; y <= 4; y++) {
                blocks.put(new Cell(x, y, z), Kind.OAK_LOG);
            }
        }
        for (int x = -2; x <= 2; x++) {
            blocks.put(new Cell(x, 5, z), Kind.OAK_PLANKS);
        }
        for (int dz = 1; dz <= 4; dz++) {
            blocks.put(new Cell(0, 5, z + dz), Kind.OAK_PLANKS);
        }
        int armEnd = z + 4;
        // Column (0, -10) is on terrace 1 with its floor at -8, so the cauldron hangs at -5 and
        // the chain runs from 4 down to -4.
        int bucket = floorAt(0, armEnd) + 3;
        for (int y = 4; y > bucket; y--) {
            blocks.put(new Cell(0, y, armEnd), Kind.CHAIN);
        }
        blocks.put(new Cell(0, bucket, armEnd), Kind.CAULDRON);
        blocks.put(new Cell(-1, 1, z), Kind.OAK_FENCE);
        blocks.put(new Cell(1, 1, z), Kind.OAK_FENCE);
    }

    /**
     * Two barrels on the pit floor, and up to four decorated pots
     * on terrace ledges off the road.
     */
    private void floor(Random random) {
        // (-4, -1) and (-3, -1) lie on terrace 5, so the barrels sit at -23 on the floor at -24.
        // leave skips either one if its cell is not open.
        leave(new Cell(-4, FLOOR + 1, -1), Kind.BARREL);
        leave(new Cell(-3, FLOOR + 1, -1), Kind.BARREL);
        List<Cell> ledges = new ArrayList<>();
        for (Map.Entry<Cell, Kind> wall : blocks.entrySet()) {
            Cell cell = wall.getKey();
            Cell above = new Cell(cell.x(), cell.y() + 1, cell.z());
            // A ledge is a terrace floor block with air over it, below ground and above the
            // deepest floor.
            if (wall.getValue() == Kind.WALL
                    && blocks.get(above) == Kind.AIR
                    && cell.y() < 0
                    && cell.y() > FLOOR
                    && cell.y() == floorAt(cell.x(), cell.z())
                    && !onRoad(cell.x(), cell.z())
                    // Only where the terrace changes toward +x.
                    && terrace(cell.x(), cell.z()) != terrace(cell.x() + 1, cell.z())) {
                ledges.add(above);
            }
        }
        ledges.sort(MineLayout::compare);
        Collections.shuffle(ledges, random);
        int pots = 0;
        for (Cell ledge : ledges) {
            // pots counts before the test, so at most four are placed.
            if (pots++ >= 4) {
                break;
            }
            blocks.put(ledge, Kind.DECORATED_POT);
        }
    }

    /** Puts a block in an open cell off the road that stands on rock or ore. */
    private void leave(Cell cell, Kind kind) {
        // A cell that fails these tests is left as it is.
        Kind below = blocks.get(new Cell(cell.x(), cell.y() - 1, cell.z()));
        if (blocks.get(cell) == Kind.AIR
                && !onRoad(cell.x(), cell.z())
                && (below == Kind.WALL || below == Kind.NAQUADAH_ORE)) {
            blocks.put(cell, kind);
        }
    }

    /**
     * These are the four horizontal neighbours and the one below, never the one above.
     */
    private static List<Cell> sides(Cell cell) {
        return List.of(
                new Cell(cell.x() + 1, cell.y(), cell.z()),
                new Cell(cell.x() - 1, cell.y(), cell.z()),
                new Cell(cell.x(), cell.y(), cell.z() + 1),
                new Cell(cell.x(), cell.y(), cell.z() - 1),
                new Cell(cell.x(), cell.y() - 1, cell.z()));
    }

    /**
     * A total order for the cell lists: the shuffle after it is
     * the only randomness, so a seed names a mine everywhere.
     */
    private static int compare(Cell a, Cell b) {
        if (a.y() != b.y()) {
            return Integer.compare(a.y(), b.y());
        }
        if (a.x() != b.x()) {
            return Integer.compare(a.x(), b.x());
        }
        return Integer.compare(a.z(), b.z());
    }
}
