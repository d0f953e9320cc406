package io.github.branelia.lantea.core.gateroom;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.IntUnaryOperator;

/**
 * The gate room as data: a square-walled hall, a stair up to the mouth outside, and sand
 * drifted in along the walls.
 */
public final class GateRoomLayout {

    /** Half the hall's inner width. */
    public static final int HALF_WIDTH = 7;

    /** The inner north and south ends, on {@code z}. */
    public static final int NORTH_END = -13;
    public static final int SOUTH_END = 8;

    /** The hall's inner height. */
    public static final int HEIGHT = 11;

    /** Wall thickness. */
    public static final int SHELL = 2;

    public enum Kind {
        SANDSTONE,
        SMOOTH_SANDSTONE,
        CUT_SANDSTONE,
        SANDSTONE_SLAB,
        STAIRS,
        SAND,
        ORANGE_TERRACOTTA,
        BLUE_TERRACOTTA,
        COBWEB,
        DECORATED_POT,
        DEAD_BUSH,
        BRAZIER,
        AIR
    }

    /** A block relative to the anchor. */
    public record Cell(int x, int y, int z) {}

    /** Where the gate stands. */
    public static final Cell GATE = new Cell(0, 1, -11);

    /** The dialling computer. */
    public static final Cell DHD = new Cell(3, 1, -3);

    /** How far the Kawoosh reaches. */
    public static final int KAWOOSH_REACH = 5;

    /** How many steps at the top of the stair are filled with sand. */
    public static final int SAND_PLUG = 5;

    private static final int DAIS_HALF_WIDTH = 5;
    private static final int DAIS_FRONT = -8;

    /** The {@code z} of each cross-beam, laid across the hall at {@code y = HEIGHT}. */
    private static final int[] BEAMS = {-9, -5, -1, 3, 7};

    // === THE STAIR ===

    /** The {@code z} of the first step. */
    private static final int STAIR_START = 11;

    private static final int DOOR_HALF_WIDTH = 1;
    private static final int DOOR_HEIGHT = 4;

    /** The open height above each tread, under the stair's ceiling. */
    private static final int STAIR_HEADROOM = 4;

    // === THE DRIFT HILL ===

    /** The centre of the sand hill. */
    private static final int COLLAPSE_X = -6;
    private static final int COLLAPSE_Z = 6;

    private static final double COLLAPSE_PEAK = 14.5;
    private static final double COLLAPSE_SLOPE = 2.8;

    private final Map<Cell, Kind> blocks = new HashMap<>();
    private final int mouth;

    /** How deep the floor sits below the lowest ground over the stair, and the shortest stair. */
    public static final int COVER = 18;

    private GateRoomLayout(int mouth) {
        this.mouth = mouth;
    }

    public static GateRoomLayout build(int mouth, long seed) {
        // With HEIGHT 11 and SHELL 2 the roof tops out at y 13, so the top tread at y mouth needs
        // mouth of at least 14.
        if (mouth < HEIGHT + SHELL + 1) {
            throw new IllegalArgumentException(
                "the stair must come up above the roof, got " + mouth);
        }
        GateRoomLayout layout = new GateRoomLayout(mouth);
        // One Random serves hall, drifts and leftBehind in that order, and each draws a varying
        // count of values, so reordering those steps or adding a draw changes everything after it
        // for the same seed.
        Random random = new Random(seed);
        // Order matters: hall fills the whole box, and every later step overwrites cells in it.
        // Drifts come after collapse and fallenPillar because they only turn AIR into sand, and
        // braziers and furniture come last so standOnSand climbs over all the sand.
        layout.hall(random);
        layout.dais();
        layout.beams();
        layout.stair();
        layout.collapse();
        layout.fallenPillar();
        layout.drifts(random);
        layout.braziers();
        layout.leftBehind(random);
        return layout;
    }

    /**
     * This is the map itself, so changes to it change the layout.
     */
    public Map<Cell, Kind> blocks() {
        return blocks;
    }

    public int mouth() {
        return mouth;
    }

    /** The hall floor and the stair length that fit the terrain. */
    public record Fit(int floor, int mouth) {}

    /**
     * Example: with the ground flat at 70 and overHall 70, lowest is 70 and floor is 52; mouth 18
     * passes because 70 <= 52 + 18, giving Fit(52, 18).
     */
    public static Fit fit(int overHall, IntUnaryOperator ground, int longest) {
        int lowest = overHall;
        for (int step = 0; step < COVER; step++) {
            lowest = Math.min(lowest, ground.applyAsInt(stairZ(step)));
        }
        int floor = lowest - COVER;

        // The first stair length whose top step reaches the ground.
        for (int mouth = COVER; mouth < longest; mouth++) {
            // The top step of a stair of mouth steps sits at floor + mouth.
            if (ground.applyAsInt(stairZ(mouth - 1)) <= floor + mouth) {
                return new Fit(floor, mouth);
            }
        }
        // If no length below longest reaches the ground, the stair is cut to longest.
        return new Fit(floor, longest);
    }

    /** The surface cell at the top of a stair of {@code mouth} steps. */
    public static Cell descent(int mouth) {
        // Step n's tread is at y n + 1, so the top tread of mouth steps is at y mouth.
        return new Cell(0, mouth, stairZ(mouth - 1));
    }

    /**
     * The box the build covers: {x, y, z} minimum, then the maximum, the maxima inclusive.
     */
    public int[] bounds() {
        // With no cells the box stays at MAX and MIN values; build always fills the hall, so a
        // built layout never returns that.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Cell cell : blocks.keySet()) {
            box[0] = Math.min(box[0], cell.x());
            box[1] = Math.min(box[1], cell.y());
            box[2] = Math.min(box[2], cell.z());
            box[3] = Math.max(box[3], cell.x());
            box[4] = Math.max(box[4], cell.y());
            box[5] = Math.max(box[5], cell.z());
        }
        return box;
    }

    /** The space in front of and around the gate that is kept clear. */
    public static boolean keptForTheGate(Cell cell) {
        // With GATE at (0, 1, -11), this is x -3 to 3, y 2 to 7, z -11 to -6.
        return Math.abs(cell.x() - GATE.x()) <= 3
            && cell.y() > GATE.y() && cell.y() <= GATE.y() + 6
            && cell.z() >= GATE.z() && cell.z() <= GATE.z() + KAWOOSH_REACH;
    }

    private static boolean inside(int x, int y, int z) {
        return Math.abs(x) <= HALF_WIDTH && y >= 1 && y <= HEIGHT
            && z >= NORTH_END && z <= SOUTH_END;
    }

    /** The {@code z} of a stair step. */
    private static int stairZ(int step) {
        return STAIR_START + step;
    }

    // === THE HALL ===

    private void hall(Random random) {
        // The inside, the shell around it, the floor and the roof.
        for (int x = -(HALF_WIDTH + SHELL); x <= HALF_WIDTH + SHELL; x++) {
            for (int z = NORTH_END - SHELL; z <= SOUTH_END + SHELL; z++) {
                // Rows y -1 and 0 are the floor, rows HEIGHT + 1 to HEIGHT + SHELL the roof.
                for (int y = -1; y <= HEIGHT + SHELL; y++) {
                    blocks.put(new Cell(x, y, z), hallBlock(x, y, z, random));
                }
            }
        }
    }

    private static Kind hallBlock(int x, int y, int z, Random random) {
        if (inside(x, y, z)) {
            return engagedPillar(x, z) ? Kind.CUT_SANDSTONE : Kind.AIR;
        }
        // The floor, with a cut aisle down the middle.
        if (y <= 0) {
            boolean aisle = y == 0 && Math.abs(x) <= 2 && z >= NORTH_END && z <= SOUTH_END;
            return aisle ? Kind.CUT_SANDSTONE : Kind.SMOOTH_SANDSTONE;
        }
        if (y > HEIGHT) {
            // The roof.
            return Kind.SMOOTH_SANDSTONE;
        }

        // Only the shell layer touching the inside is decorated; the outer layer falls through to
        // plain sandstone.
        boolean face = Math.abs(x) == HALF_WIDTH + 1 || z == NORTH_END - 1 || z == SOUTH_END + 1;
        if (face) {
            if (y == 4 || y == 9) {
                return Kind.CUT_SANDSTONE;
            }
            // x - signum(x) steps from the face at |x| 8 to the pillar column at |x| 7. The north
            // face at z -14 never matches a pillar, so it is all orange.
            if (y == 6) {
                // A terracotta band, blue behind the pillars.
                return engagedPillar(x - Integer.signum(x), z)
                    ? Kind.BLUE_TERRACOTTA : Kind.ORANGE_TERRACOTTA;
            }
            // The rest of the face is weathered sandstone, with a few gaps filled by sand.
            float wear = random.nextFloat();
            // Random is drawn only for face cells outside the bands, in x, z, y loop order. At y 1
            // a draw below 0.05 gives smooth sandstone, not sand.
            if (wear < 0.05f && y > 1) {
                return Kind.SAND;
            }
            return wear < 0.18f ? Kind.SMOOTH_SANDSTONE : Kind.SANDSTONE;
        }
        return Kind.SANDSTONE;
    }

    /** A column on a side wall, under a beam or at the north end. */
    private static boolean engagedPillar(int x, int z) {
        // Pillars stand in the hall's own outermost column, |x| 7, not in the wall.
        if (Math.abs(x) != HALF_WIDTH) {
            return false;
        }
        for (int beam : BEAMS) {
            if (beam == z) {
                return true;
            }
        }
        return z == NORTH_END;
    }

    // === THE DAIS AND THE BEAMS ===

    private void dais() {
        for (int x = -DAIS_HALF_WIDTH; x <= DAIS_HALF_WIDTH; x++) {
            // The dais covers z -13 to -8 at y 1, with the slab step at z -7.
            for (int z = DAIS_FRONT - 5; z <= DAIS_FRONT; z++) {
                blocks.put(new Cell(x, 1, z), Kind.CUT_SANDSTONE);
            }
        }
        // A slab step in front of the dais.
        for (int x = -3; x <= 3; x++) {
            blocks.put(new Cell(x, 1, DAIS_FRONT + 1), Kind.SANDSTONE_SLAB);
        }
    }

    private void beams() {
        for (int beam : BEAMS) {
            for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
                blocks.put(new Cell(x, HEIGHT, beam), Kind.CUT_SANDSTONE);
            }
        }
    }

    // === THE STAIR ===

    private void stair() {
        // The doorway through the south wall, with a lintel over it.
        for (int x = -1; x <= 1; x++) {
            // z 9 and 10 are the south shell; the first step starts right beyond it, at 11.
            for (int z = STAIR_START - 2; z <= STAIR_START - 1; z++) {
                for (int y = 1; y <= DOOR_HEIGHT; y++) {
                    blocks.put(new Cell(x, y, z), Kind.AIR);
                }
                blocks.put(new Cell(x, DOOR_HEIGHT + 1, z), Kind.CUT_SANDSTONE);
            }
        }

        for (int step = 0; step < mouth; step++) {
            int z = stairZ(step);
            int tread = step + 1;
            // The last steps below the mouth are filled with sand.
            boolean buried = step >= mouth - SAND_PLUG;

            int bottom = tread - 1;
            // Nothing is placed above y mouth, so near the top the ceiling at tread + 5 is cut
            // off. The last five steps, SAND_PLUG, have their headroom filled with sand.
            int top = Math.min(tread + STAIR_HEADROOM + 1, mouth);

            for (int x = -(DOOR_HALF_WIDTH + 1); x <= DOOR_HALF_WIDTH + 1; x++) {
                boolean wall = Math.abs(x) > DOOR_HALF_WIDTH;
                for (int y = bottom; y <= top; y++) {
                    Kind kind;
                    if (wall || y == bottom) {
                        kind = Kind.SANDSTONE;
                    } else if (y == tread) {
                        kind = Kind.STAIRS;
                    } else if (y == tread + STAIR_HEADROOM + 1) {
                        kind = Kind.SMOOTH_SANDSTONE;
                    } else {
                        // Headroom.
                        kind = buried ? Kind.SAND : Kind.AIR;
                    }
                    blocks.put(new Cell(x, y, z), kind);
                }
            }
        }

        // Close the stair's end, and set a jamb either side of the mouth.
        int end = stairZ(mouth);
        for (int x = -(DOOR_HALF_WIDTH + 1); x <= DOOR_HALF_WIDTH + 1; x++) {
            // This seals the five rows below the surface past the last step.
            for (int y = mouth - STAIR_HEADROOM - 1; y < mouth; y++) {
                blocks.put(new Cell(x, y, end), Kind.SANDSTONE);
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            int x = side * (DOOR_HALF_WIDTH + 1);
            blocks.put(new Cell(x, mouth + 1, end - 1), Kind.CUT_SANDSTONE);
            // The west jamb is a block taller; the east one ends in a slab.
            blocks.put(new Cell(x, mouth + 2, end - 1),
                side < 0 ? Kind.CUT_SANDSTONE : Kind.SANDSTONE_SLAB);
        }
    }

    // === THE DRIFT HILL ===

    private void collapse() {
        for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
            for (int z = NORTH_END; z <= SOUTH_END; z++) {
                // Example: at the centre (-6, 6) the height is floor(14.5) = 14; one block away
                // 11.7 floors to 11, two away 8. Sand ends beyond about 5.2 blocks.
                int height = coneHeight(x, z);
                for (int y = 1; y <= Math.min(height, HEIGHT); y++) {
                    blocks.put(new Cell(x, y, z), Kind.SAND);
                }
                // Where the hill rises past the hall, it fills through the roof.
                if (height > HEIGHT) {
                    // Only the centre cell exceeds HEIGHT, and there sand replaces both roof rows.
                    for (int y = HEIGHT + 1; y <= HEIGHT + 2; y++) {
                        blocks.put(new Cell(x, y, z), Kind.SAND);
                    }
                }
            }
        }
    }

    private static int coneHeight(int x, int z) {
        double distance = Math.hypot(x - COLLAPSE_X, z - COLLAPSE_Z);
        return (int) Math.floor(COLLAPSE_PEAK - distance * COLLAPSE_SLOPE);
    }

    // === THE FALLEN PILLAR ===

    /**
     * The east pillar under the beam at {@code z = 3} has fallen: its upper shaft and the east
     * end of its beam are gone, and its pieces lie on the floor.
     */
    private void fallenPillar() {
        int z = 3;
        // This clears y 5 to 11, the pillar's top seven blocks.
        for (int y = HEIGHT - 6; y <= HEIGHT; y++) {
            blocks.put(new Cell(HALF_WIDTH, y, z), Kind.AIR);
        }
        for (int x = HALF_WIDTH - 4; x <= HALF_WIDTH; x++) {
            blocks.put(new Cell(x, HEIGHT, z), Kind.AIR);
        }

        for (int x = HALF_WIDTH - 5; x <= HALF_WIDTH - 2; x++) {
            // x % 2 staggers the pieces: x 2 to 5 land at z 3, 4, 3, 4.
            blocks.put(new Cell(x, 1, z + x % 2), Kind.CUT_SANDSTONE);
        }
        blocks.put(new Cell(HALF_WIDTH - 1, 1, z - 1), Kind.CUT_SANDSTONE);
    }

    // === THE DRIFTS ===

    private void drifts(Random random) {
        for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
            for (int z = NORTH_END; z <= SOUTH_END; z++) {
                // Distance to the nearest wall.
                int fromWall = Math.min((HALF_WIDTH - Math.abs(x)), Math.min(z - NORTH_END, SOUTH_END - z));
                // Deepest against the walls.
                int depth = 0;
                if (fromWall == 0) {
                    depth = 2;
                } else if (fromWall <= 2) {
                    depth = 1;
                }
                // Noise, so the drift's edge is uneven.
                if (random.nextFloat() < 0.35f) {
                    depth = Math.max(0, depth - 1);
                } else if (fromWall == 3 && random.nextFloat() < 0.25f) {
                    depth = 1;
                }
                for (int y = 1; y <= depth; y++) {
                    Cell cell = new Cell(x, y, z);
                    // Only AIR turns to sand, so pillars, dais, the hill and the cleared gate
                    // space keep their blocks.
                    if (blocks.get(cell) == Kind.AIR && keepsDrift(cell)) {
                        blocks.put(cell, Kind.SAND);
                    }
                }
            }
        }
    }

    /**
     * Whether a drift may settle here: only south of the dais, and not in front of the gate,
     * in the aisle, or around the DHD.
     */
    private static boolean keepsDrift(Cell cell) {
        if (keptForTheGate(cell)) {
            return false;
        }
        // Drifts settle only south of the slab step at z -7, outside the aisle |x| <= 2, and
        // outside the 3 by 3 around the DHD.
        if (cell.z() > DAIS_FRONT + 1) {
            return Math.abs(cell.x()) > 2
                && (Math.abs(cell.z() - DHD.z()) > 1 || Math.abs(cell.x() - DHD.x()) > 1);
        }
        return false;
    }

    // === THE BRAZIERS ===

    /** Where the braziers stand; each rises to the top of any sand under it. */
    public static final Cell[] BRAZIERS = {
        new Cell(-5, 2, NORTH_END + 4), new Cell(5, 2, NORTH_END + 4),
        new Cell(-6, 1, NORTH_END + 8), new Cell(6, 1, NORTH_END + 8),
        new Cell(-6, 1, NORTH_END + 12), new Cell(6, 1, NORTH_END + 12),
        new Cell(4, 1, SOUTH_END - 2),};

    private void braziers() {
        for (Cell brazier : BRAZIERS) {
            // The first two stand on the dais at y 2. If the cell reached above the sand is not
            // AIR, no brazier is placed.
            Cell standing = standOnSand(brazier);
            if (blocks.get(standing) == Kind.AIR) {
                blocks.put(standing, Kind.BRAZIER);
            }
        }
    }

    // === THE FURNITURE ===

    /** Pots, cobwebs and dead bushes, each placed by chance. */
    private void leftBehind(Random random) {
        Cell[] pots = {
            new Cell(-5, 2, NORTH_END), new Cell(5, 2, NORTH_END), new Cell(-4, 2, NORTH_END),
            new Cell(-6, 1, DAIS_FRONT + 2), new Cell(6, 1, DAIS_FRONT + 1), new Cell(6, 1, DAIS_FRONT + 8),};
        for (Cell pot : pots) {
            Cell standing = standOnSand(pot);
            // The draw comes first, so every pot consumes one.
            if (random.nextFloat() < 0.7f && blocks.get(standing) == Kind.AIR) {
                blocks.put(standing, Kind.DECORATED_POT);
            }
        }

        // Cobwebs beside the beam ends, under the ceiling.
        for (int beam : BEAMS) {
            for (int side = -1; side <= 1; side += 2) {
                for (int dz = -1; dz <= 1; dz += 2) {
                    Cell web = new Cell(side * (HALF_WIDTH - 1), HEIGHT - 1, beam + dz);
                    if (random.nextFloat() < 0.3f && blocks.get(web) == Kind.AIR) {
                        blocks.put(web, Kind.COBWEB);
                    }
                }
            }
        }

        // Dead bushes on shallow sand.
        for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
            for (int z = NORTH_END; z <= SOUTH_END; z++) {
                Cell top = standOnSand(new Cell(x, 1, z));
                // y 2 or 3 means one or two sand blocks below. The draw happens only when the
                // other tests pass.
                if (top.y() > 1 && top.y() <= 3 && blocks.get(top) == Kind.AIR
                    && random.nextFloat() < 0.06f) {
                    blocks.put(top, Kind.DEAD_BUSH);
                }
            }
        }
    }

    /** The first cell at or above the given one that is not sand. */
    private Cell standOnSand(Cell cell) {
        Cell at = cell;
        // This ends because the map is finite. The result may be absent from the map, and then its
        // kind is null, not AIR, so callers place nothing.
        while (blocks.get(at) == Kind.SAND) {
            at = new Cell(at.x(), at.y() + 1, at.z());
        }
        return at;
    }

}
