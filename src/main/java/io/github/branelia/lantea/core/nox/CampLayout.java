package io.github.branelia.lantea.core.nox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The camp, laid out once as data: every cell of the clearing, its huts, paths, ritual bed,
 * fire, table and growing things, with no blocks and no world.
 */
public final class CampLayout {

    /** What stands, or is, at one cell. Air is as much part of the build as stone is. */
    public enum Kind {
        AIR, GRASS, MOSS, PATH, ROOTED,
        WALL, THATCH, THATCH_NORTH, THATCH_EAST, THATCH_SOUTH, THATCH_WEST, THATCH_TOP, RIDGE,
        GLOW_BERRIES, SLEEP, BED, PETALS,
        POST, BLOSSOM, FIRE,
        LOG_X, LOG_Z,
        TABLE_LEG, TABLE_TOP,
        BASKET, MELON, PUMPKIN, BERRIES,
        FERN, FLOWER, TALL_FLOWER,
        WALL_MUD, WALL_MOSS, BARK,
        DOOR_POST, THRESHOLD, HANGING,
        VINE_NORTH, VINE_EAST, VINE_SOUTH, VINE_WEST,
        BROWN_MUSHROOM, RED_MUSHROOM, PODZOL,
        BAND, BAND_NORTH, BAND_EAST, BAND_SOUTH, BAND_WEST,
        LIP
    }

    /** A cell offset from the clearing's centre. */
    public record Cell(int x, int y, int z) {
    }

    private CampLayout() {
    }

    // how wide the clearing is, and how high it stays open
    public static final int RADIUS = 16;
    public static final int OPEN_HEIGHT = 12;

    // the huts: where each is set down
    public static final List<Cell> HUTS = List.of(new Cell(-9, 0, -6), new Cell(6, 0, -10), new Cell(10, 0, 5));
    static final double HUT_RADIUS = 2.6;

    // the ritual bed
    public static final Cell BED = new Cell(-7, 0, 8);
    // where the sleeper lies on the bed
    public static final Cell LIE = new Cell(BED.x(), 2, BED.z() + 1);
    // the watch beside the bed
    public static final List<Cell> WATCH = List.of(
            new Cell(BED.x() + 3, 1, BED.z() + 1), new Cell(BED.x() + 3, 1, BED.z()),
            new Cell(BED.x() + 3, 1, BED.z() + 2));

    // the hearth
    public static final Cell FIRE = new Cell(-4, 0, 5);
    // the long table
    public static final Cell TABLE = new Cell(2, 0, 1);

    // the firs, and the room kept clear around each
    public static final List<Cell> FIRS = List.of(
            new Cell(-2, 0, -13), new Cell(13, 0, -3), new Cell(-14, 0, 1),
            new Cell(4, 0, 12), new Cell(-1, 0, -5));
    public static final int FIR_ROOM = 2;

    /** The whole camp, keyed by cell. */
    public static Map<Cell, Kind> build() {
        // Every step writes into this one map, and a later put replaces an earlier one at the same
        // cell. The order below is therefore the layering, and growth must stay last because it
        // only fills cells that are still empty.
        Map<Cell, Kind> blocks = new HashMap<>();
        ground(blocks);
        // the paths first, so the huts are laid over them
        for (var hut : HUTS) {
            path(blocks, hut, TABLE);
        }
        path(blocks, BED, TABLE);
        for (var hut : HUTS) {
            hut(blocks, hut);
        }
        ritual(blocks);
        meals(blocks);
        growth(blocks);
        return blocks;
    }

    /**
     * Only the ritual bed, its posts and blossom, and the fire out of the camp, with the air
     * above the bed kept open.
     */
    public static Map<Cell, Kind> ritualPlace() {
        // Reuses the full build and keeps only the listed kinds, so cells the build left as AIR
        // are not carried over.
        var plan = build();
        var place = new HashMap<Cell, Kind>();
        for (var entry : plan.entrySet()) {
            var kind = entry.getValue();
            if (kind == Kind.BED || kind == Kind.PETALS || kind == Kind.POST || kind == Kind.BLOSSOM
                    || kind == Kind.FIRE) {
                place.put(entry.getKey(), kind);
            }
        }
        // keep the cells above the bed open
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                // The bed is at y=1, and its petals and LIE are at y=2, so this layer is the
                // headroom above them. putIfAbsent never replaces a ritual piece already there.
                place.putIfAbsent(new Cell(BED.x() + dx, 3, BED.z() + dz), Kind.AIR);
            }
        }
        return place;
    }

    public static boolean open(int dx, int dz) {
        // 272 is 16 × 16 + 16, a disc slightly wider than RADIUS: (16, 4) is open at 272, while
        // (16, 5) at 281 is not. This bound does not follow RADIUS.
        return dx * dx + dz * dz <= 272;
    }

    // ----------------------------------------------------------------------- the ground

    private static void ground(Map<Cell, Kind> blocks) {
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                if (open(x, z)) {
                    double r = roll(x, 0, z);
                    blocks.put(new Cell(x, 0, z), r < 0.25 ? Kind.MOSS : (r < 0.35 ? Kind.ROOTED : Kind.GRASS));
                }
            }
        }
    }

    // --------------------------------------------------------------------------- the paths

    /** Beaten dirt and moss along a straight line between two places. */
    private static void path(Map<Cell, Kind> blocks, Cell from, Cell to) {
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        double length = Math.hypot(dx, dz);
        // Sampling every half block lands each step on the same cell or a neighbouring one, so the
        // line has no holes. The end cell is never reached because t stays below length. When from
        // equals to, length is zero and nothing is laid.
        for (double t = 0; t < length; t += 0.5) {
            int x = (int) Math.round(from.x() + dx / length * t);
            int z = (int) Math.round(from.z() + dz / length * t);
            blocks.put(new Cell(x, 0, z),
                    roll(x, 4, z) < 0.3 ? Kind.MOSS : Kind.PATH);
        }
    }

    // ----------------------------------------------------------------------- the half-timbers

    /** Which way a hut faces: the angle from the hut toward the table. */
    static double door(Cell hut) {
        // Result lies in (-π, π]: 0 points toward +x and π/2 toward +z.
        return Math.atan2(TABLE.z() - hut.z(), TABLE.x() - hut.x());
    }

    // ----------------------------------------------------------------------- the places that speak

    /**
     * The two sleeping places inside a hut, side by side, a step back from its centre away from
     * the door.
     */
    public static List<Cell> sleepingPlaces(Cell hut) {
        double door = door(hut);
        // a step back from the centre, away from the door
        int backX = (int) Math.round(-Math.cos(door) * 1.4);
        int backZ = (int) Math.round(-Math.sin(door) * 1.4);
        // and one beside it, across the door's direction
        int sideX = (int) Math.round(-Math.sin(door));
        int sideZ = (int) Math.round(Math.cos(door));
        return List.of(
                new Cell(hut.x() + backX, 1, hut.z() + backZ),
                new Cell(hut.x() + backX + sideX, 1, hut.z() + backZ + sideZ));
    }

    /**
     * The x/z unit step pointing away from the hut's door, along whichever axis is the stronger.
     */
    public static int[] headToward(Cell hut) {
        double door = door(hut);
        // away from the door
        double x = -Math.cos(door);
        double z = -Math.sin(door);
        // Ties go to the x axis.
        return Math.abs(x) >= Math.abs(z)
                ? new int[]{(int) Math.signum(x), 0}
                : new int[]{0, (int) Math.signum(z)};
    }

    // ----------------------------------------------------------------------- the shelters

    /**
     * One hut: a round wall with a doorway facing the table, a stepped thatch roof with a lip,
     * the dressing just outside the wall, and the sleeping places inside.
     */
    private static void hut(Map<Cell, Kind> blocks, Cell hut) {
        double door = door(hut);
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double d = Math.hypot(dx, dz);
                int x = hut.x() + dx;
                int z = hut.z() + dz;
                // the wall ring, open where it faces the door
                boolean wall = d > 2.1 && d <= 3.0;
                // This is the cell's bearing less the door angle, wrapped through atan2 into [-π,
                // π] and made absolute. off runs from 0 (toward the door) to π (away from it),
                // with no jump at ±π.
                double off = Math.abs(Math.atan2(Math.sin(Math.atan2(dz, dx) - door),
                        Math.cos(Math.atan2(dz, dx) - door)));
                // The doorway is the wall cells within 0.4 rad of the door. Cells up to 0.8 rad
                // become door posts, and about() leaves that same 0.8 rad bare outside.
                boolean doorway = wall && off < 0.4;

                // the floor, and the threshold under the doorway
                if (d <= 3.0) {
                    blocks.put(new Cell(x, 0, z),
                            doorway ? Kind.THRESHOLD : (roll(x, 6, z) < 0.5 ? Kind.MOSS : Kind.PATH));
                }

                // the frame between the floor and the thatch
                for (int y = 1; y <= 2; y++) {
                    var cell = new Cell(x, y, z);
                    if (doorway) {
                        blocks.put(cell, y == 2 ? Kind.HANGING : Kind.AIR);
                    } else if (wall) {
                        blocks.put(cell, off < 0.8 ? Kind.DOOR_POST : wall(x, y, z));
                    } else if (d <= 3.0) {
                        blocks.put(cell, Kind.AIR);
                    }
                }

                // the roof: courses narrowing upward, every second one a band, stairs at each edge
                double[] reach = {4.2, 3.4, 2.6, 1.8, 1.0};
                for (int course = 0; course < reach.length; course++) {
                    int y = 3 + course;
                    boolean band = course % 2 == 1;
                    if (d <= reach[course]) {
                        boolean edge = d > reach[course] - 1.0;
                        blocks.put(new Cell(x, y, z), edge ? stairs(dx, dz, band) : (band ? Kind.BAND : Kind.THATCH));
                    }
                }
                // a lip around the lowest course, where it lies inside the clearing
                if (d > reach[0] && d <= 4.9 && open(x, z)) {
                    blocks.put(new Cell(x, 3, z), Kind.LIP);
                }
            }
        }

        // the crown, and the ridge under the roof
        blocks.put(new Cell(hut.x(), 8, hut.z()), Kind.THATCH_TOP);
        // Written after the loop so these replace the centre column's thatch at y=3 and, below,
        // its air at y=2.
        blocks.put(new Cell(hut.x(), 3, hut.z()), Kind.RIDGE);
        // glow-berries hang under the ridge
        blocks.put(new Cell(hut.x(), 2, hut.z()), Kind.GLOW_BERRIES);

        // the ring just outside the wall
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > 3.0 && d <= 4.0) {
                    double off = Math.abs(Math.atan2(Math.sin(Math.atan2(dz, dx) - door),
                            Math.cos(Math.atan2(dz, dx) - door)));
                    about(blocks, hut, dx, dz, off);
                }
            }
        }

        // the sleeping places, and a basket on the other side of them
        int backX = (int) Math.round(-Math.cos(door) * 1.4);
        int backZ = (int) Math.round(-Math.sin(door) * 1.4);
        int sideX = (int) Math.round(-Math.sin(door));
        int sideZ = (int) Math.round(Math.cos(door));
        // Written after the frame so these replace the air laid inside the wall.
        for (var sleep : sleepingPlaces(hut)) {
            blocks.put(sleep, Kind.SLEEP);
        }
        blocks.put(new Cell(hut.x() + backX - sideX, 1, hut.z() + backZ - sideZ), Kind.BASKET);
    }

    /**
     * One wall cell's material: at the foot mostly moss and mud, higher up some bark among mud
     * and plain wall.
     */
    private static Kind wall(int x, int y, int z) {
        double r = roll(x, 9 + y, z);
        if (y == 1) {
            return r < 0.35 ? Kind.WALL_MOSS : (r < 0.6 ? Kind.WALL_MUD : Kind.WALL);
        }
        return r < 0.18 ? Kind.BARK : (r < 0.42 ? Kind.WALL_MUD : Kind.WALL);
    }

    /**
     * Dresses one cell just outside the wall: nothing beside the door, hangings and baskets a
     * little further round, and elsewhere vines on the wall, ferns or mushrooms.
     */
    private static void about(Map<Cell, Kind> blocks, Cell hut, int dx, int dz, double off) {
        int x = hut.x() + dx;
        int z = hut.z() + dz;
        var foot = new Cell(x, 1, z);
        var high = new Cell(x, 2, z);
        if (off < 0.8) {
            return;
        }
        double r = roll(x, 11, z);
        if (off < 1.3) {
            // near the doorway: a hanging, and perhaps a basket under it
            blocks.put(high, Kind.HANGING);
            // A basket never replaces whatever already stands at the foot.
            if (r < 0.5 && !blocks.containsKey(foot)) {
                blocks.put(foot, Kind.BASKET);
            }
            return;
        }
        // the vine faces the wall
        Kind vine = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Kind.VINE_WEST : Kind.VINE_EAST)
                : (dz > 0 ? Kind.VINE_NORTH : Kind.VINE_SOUTH);
        // a vine only goes against a wall block behind it
        int[] in = Math.abs(dx) >= Math.abs(dz)
                ? new int[]{-Integer.signum(dx), 0}
                : new int[]{0, -Integer.signum(dz)};
        // in steps one cell back toward the hut along the same axis the vine faces. At y=2, wall()
        // never gives WALL_MOSS, so these three kinds cover every wall material there; door posts
        // give no backing.
        var behind = blocks.get(new Cell(x + in[0], 2, z + in[1]));
        var backing = behind == Kind.WALL || behind == Kind.WALL_MUD || behind == Kind.BARK;
        if (roll(x, 12, z) < 0.4 && backing) {
            blocks.put(high, vine);
            if (roll(x, 13, z) < 0.6) {
                blocks.put(foot, vine);
            }
        } else if (r < 0.2) {
            blocks.put(foot, Kind.FERN);
        } else if (r < 0.3) {
            // mushrooms, on podzol
            blocks.put(foot, r < 0.26 ? Kind.BROWN_MUSHROOM : Kind.RED_MUSHROOM);
            // The mushroom's ground cell is replaced with podzol.
            blocks.put(new Cell(x, 0, z), Kind.PODZOL);
        }
    }

    private static Kind stairs(int dx, int dz, boolean band) {
        // Where |dx| equals |dz|, the east or west stair is used.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? (band ? Kind.BAND_EAST : Kind.THATCH_EAST) : (band ? Kind.BAND_WEST : Kind.THATCH_WEST);
        }
        return dz >= 0 ? (band ? Kind.BAND_SOUTH : Kind.THATCH_SOUTH) : (band ? Kind.BAND_NORTH : Kind.THATCH_NORTH);
    }

    // ----------------------------------------------------------------------- the ritual place

    private static void ritual(Map<Cell, Kind> blocks) {
        // the bed: three by two, petals scattered over it
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                blocks.put(new Cell(BED.x() + dx, 1, BED.z() + dz), Kind.BED);
                blocks.put(new Cell(BED.x() + dx, 2, BED.z() + dz), Kind.PETALS);
            }
        }
        // two posts three blocks high at the bed's far side, with blossom over and beside them
        for (int side : new int[]{-2, 2}) {
            for (int y = 1; y <= 3; y++) {
                blocks.put(new Cell(BED.x() + side, y, BED.z() + 2), Kind.POST);
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            blocks.put(new Cell(BED.x() + dx, 4, BED.z() + 2), Kind.BLOSSOM);
            if (Math.abs(dx) <= 1) {
                blocks.put(new Cell(BED.x() + dx, 5, BED.z() + 2), Kind.BLOSSOM);
            }
            // These rolls use the offset from BED, not a world position, so the blossom and the
            // heap below come out the same wherever BED is placed.
            blocks.put(new Cell(BED.x() + dx, 4, BED.z() + 1),
                    roll(dx, 7, 0) < 0.6 ? Kind.BLOSSOM : Kind.AIR);
        }
        blocks.put(new Cell(BED.x() - 2, 3, BED.z() + 1), Kind.BLOSSOM);
        blocks.put(new Cell(BED.x() + 2, 3, BED.z() + 1), Kind.BLOSSOM);
        // flowers heaped around the bed
        int[][] heap = {{-2, 0}, {2, 0}, {-2, 1}, {2, 1}, {-1, -1}, {1, -1}, {0, -1}};
        for (var h : heap) {
            blocks.put(new Cell(BED.x() + h[0], 1, BED.z() + h[1]),
                    roll(h[0], 8, h[1]) < 0.5 ? Kind.TALL_FLOWER : Kind.FLOWER);
        }
        // the fire, on a path block
        blocks.put(new Cell(FIRE.x(), 0, FIRE.z()), Kind.PATH);
        blocks.put(new Cell(FIRE.x(), 1, FIRE.z()), Kind.FIRE);
    }

    // ----------------------------------------------------------------------- meals

    /**
     * The table: a top two blocks wide, a log seat along each long side, and baskets and food at
     * its ends.
     */
    private static void meals(Map<Cell, Kind> blocks) {
        for (int dx = 0; dx <= 1; dx++) {
            blocks.put(new Cell(TABLE.x() + dx, 1, TABLE.z()), Kind.TABLE_TOP);
        }
        // log seats on both sides
        for (int dx = -1; dx <= 2; dx++) {
            // The seats run one block past each end of the two-block top.
            blocks.put(new Cell(TABLE.x() + dx, 1, TABLE.z() - 2), Kind.LOG_X);
            blocks.put(new Cell(TABLE.x() + dx, 1, TABLE.z() + 2), Kind.LOG_X);
        }
        // stores at both ends
        blocks.put(new Cell(TABLE.x() + 3, 1, TABLE.z() - 1), Kind.BASKET);
        blocks.put(new Cell(TABLE.x() + 3, 1, TABLE.z()), Kind.BASKET);
        blocks.put(new Cell(TABLE.x() - 2, 1, TABLE.z()), Kind.BASKET);
        blocks.put(new Cell(TABLE.x() + 3, 1, TABLE.z() + 1), Kind.MELON);
        blocks.put(new Cell(TABLE.x() - 2, 1, TABLE.z() + 1), Kind.PUMPKIN);
        blocks.put(new Cell(TABLE.x() - 2, 1, TABLE.z() - 1), Kind.BERRIES);
    }

    // ----------------------------------------------------------------------- the growing things

    /** Scatters berries, ferns and flowers over the open ground that is clear of everything else. */
    private static void growth(Map<Cell, Kind> blocks) {
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                var floor = blocks.get(new Cell(x, 0, z));
                var above = new Cell(x, 1, z);
                // Only cells still on plain ground qualify, so paths, floors, thresholds and
                // podzol stay bare, and nothing already at y=1 is replaced. Of these cells, about
                // 6% get berries, 14% ferns and 5% flowers.
                if ((floor == Kind.GRASS || floor == Kind.MOSS || floor == Kind.ROOTED)
                        && !blocks.containsKey(above) && clear(x, z)) {
                    double r = roll(x, 5, z);
                    if (r < 0.06) {
                        blocks.put(above, Kind.BERRIES);
                    } else if (r < 0.2) {
                        blocks.put(above, Kind.FERN);
                    } else if (r < 0.25) {
                        blocks.put(above, Kind.FLOWER);
                    }
                }
            }
        }
    }

    /** Nothing grows near a hut, a fir, a place kept by the rounds, the table, the bed or the fire. */
    private static boolean clear(int x, int z) {
        for (var hut : HUTS) {
            // 5.1 reaches past the hut lip at 4.9.
            if (Math.hypot(x - hut.x(), z - hut.z()) <= 5.1) {
                return false;
            }
        }
        for (var fir : FIRS) {
            // The box runs from two before the fir to three past it on each axis, six cells a
            // side. For the fir at (-2, -13), that is x -4..1 and z -15..-10.
            if (x >= fir.x() - 2 && x <= fir.x() + 1 + 2 && z >= fir.z() - 2 && z <= fir.z() + 1 + 2) {
                return false;
            }
        }
        for (var kept : CampRounds.KEPT) {
            // Keeps a 3 × 3 square around each standing place bare.
            if (Math.abs(x - kept.x()) <= 1 && Math.abs(z - kept.z()) <= 1) {
                return false;
            }
        }
        // The comparisons are strict: a cell exactly 3.5 from the table, 3.0 from the bed or 2.5
        // from the fire stays bare.
        return Math.hypot(x - TABLE.x(), z - TABLE.z()) > 3.5
                && Math.hypot(x - BED.x(), z - BED.z()) > 3.0
                && Math.hypot(x - FIRE.x(), z - FIRE.z()) > 2.5;
    }

    /** A deterministic value in [0,1) for a cell and a purpose — scatter without a seed to lose. */
    static double roll(int x, int purpose, int z) {
        // The purpose term gives each use its own values for the same cell. Long overflow simply
        // wraps. floorMod keeps the remainder in 0..9999 even when h is negative, so results run
        // from 0.0 to 0.9999 in steps of 0.0001.
        long h = (long) x * 3129871L ^ (long) z * 116129781L ^ (long) purpose * -7046029254386353131L;
        h = h * h * 42317861L + h * 11;
        return Math.floorMod(h >> 16, 10000) / 10000.0;
    }
}
