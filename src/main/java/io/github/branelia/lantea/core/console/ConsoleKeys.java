package io.github.branelia.lantea.core.console;

/**
 * The console's four physical keys: their boxes, hit-testing and press animation.
 */
public final class ConsoleKeys {

    private ConsoleKeys() {}

    /**
     * Each constant's ordinal is its index into BOXES, so reordering the constants moves each
     * caption onto another key's box.
     */
    public enum Key {
        STATUS("lantea.console.key.status"),
        REDIAL("lantea.dhd.memory.redial"),
        STOP("lantea.console.key.stop"),
        SHIELD("lantea.dhd.shield");

        private final String name;

        Key(String name) {
            this.name = name;
        }

        /** The translation key of the key's caption. */
        public String nameKey() {
            return name;
        }
    }

    /** The number of keys. */
    public static final int COUNT = Key.values().length;

    /** How far a key sinks at the bottom of a press, in blocks. */
    public static final double SINK = 0.004;

    /**
     * Press phases in ticks: 2 down, 2 held at the bottom, 4 back up, 8 in all.
     */
    public static final int DOWN = 2;
    public static final int HELD = 2;
    public static final int UP = 4;
    public static final int PRESS_TICKS = DOWN + HELD + UP;

    /**
     * The margin around a key's box that still counts towards it when hit-testing.
     */
    public static final double MARGIN = 0.012;

    public static final double COLLAR = 0.0035;

    /**
     * How far past the hit point a ray may still reach a key when the hit was on a key's plate or off
     * every key.
     */
    public static final double BEHIND = 0.35;

    /**
     * How far past the hit point a ray may still reach a key when the hit was only in a key's margin.
     */
    public static final double ACROSS = 1.5;

    /**
     * Each key's box as {@code [minX, minY, minZ, maxX, maxY, maxZ]}, in north-facing space.
     */
    private static final double[][] BOXES = {
        {1.1625, 1.1345, 0.6145, 1.4225, 1.1535, 0.7645},
        {0.8725, 1.1345, 0.6145, 1.1325, 1.1535, 0.7645},
        {1.1625, 1.0875, 0.4435, 1.4225, 1.1065, 0.5935},
        {0.8725, 1.0875, 0.4435, 1.1325, 1.1065, 0.5935},
    };

    /** The key at an index. */
    public static Key key(int index) {
        // An index outside 0 to COUNT - 1 throws.
        return Key.values()[index];
    }

    /** A copy of {@code [minX, minY, minZ, maxX, maxY, maxZ]} for a key, in north-facing space. */
    public static double[] box(int id) {
        // This returns a copy so callers cannot alter the shared table.
        return BOXES[id].clone();
    }

    /**
     * A key's box with {@link #MARGIN} around it on every side but the far Z one, for hit-testing
     * rather than for drawing.
     */
    public static double[] hitBox(int id) {
        double[] b = BOXES[id];
        // The max-Z side keeps its original edge; every other side grows by MARGIN.
        return new double[] {
            b[0] - MARGIN, b[1] - MARGIN, b[2] - MARGIN,
            b[3] + MARGIN, b[4] + MARGIN, b[5]
        };
    }

    /**
     * Which key sits at a point on the block, or -1 if none.
     */
    public static int keyAt(int turns, double x, double y, double z) {
        // The first element is the north-facing x and the second is z.
        double[] north = ConsoleShape.unturn(x, z, turns);
        // Hit boxes can overlap through their margins, so of those containing the point the one
        // whose own box is nearest wins.
        int best = -1;
        double bestGap = Double.MAX_VALUE;
        for (int key = 0; key < COUNT; key++) {
            double[] h = hitBox(key);
            if (north[0] < h[0]
                    || north[0] > h[3]
                    || y < h[1]
                    || y > h[4]
                    || north[1] < h[2]
                    || north[1] > h[5]) {
                continue;
            }
            // This is the squared distance to the key's own box, 0 inside it. The strict
            // comparison lets the lower index win a tie.
            double gap = gap(BOXES[key], north[0], y, north[1]);
            if (gap < bestGap) {
                bestGap = gap;
                best = key;
            }
        }
        return best;
    }

    /**
     * The first key struck along a ray out to {@code reach}, or -1 if none. Tests the plain boxes
     * when {@code plates} is set, the hit boxes otherwise.
     */
    public static int keyOnRay(int turns, double[] eye, double[] dir, double reach, boolean plates) {
        // The ray is unturned in plan only: a key's height is a height, whatever way the panel
        // faces.
        double[] from = ConsoleShape.unturn(eye[0], eye[2], turns);
        // The direction is unturned by turning the point eye + dir and subtracting, which keeps
        // dir's length.
        double[] tip = ConsoleShape.unturn(eye[0] + dir[0], eye[2] + dir[2], turns);
        double[] o = new double[] {from[0], eye[1], from[1]};
        double[] d = new double[] {tip[0] - from[0], dir[1], tip[1] - from[1]};
        int best = -1;
        double bestT = reach;
        for (int key = 0; key < COUNT; key++) {
            double t = ConsoleShape.enter(plates ? BOXES[key] : hitBox(key), o, d);
            // Only t from 0 to reach counts. With <=, a later key wins a tie.
            if (t >= 0 && t <= bestT) {
                bestT = t;
                best = key;
            }
        }
        return best;
    }

    /**
     * The key a look ray presses, given the eye, the look direction and the point it hit, or -1.
     *
     * <p>Plates are tried before margins, and the point itself is the fallback.
     */
    public static int pressed(int turns, double[] eye, double[] look, double[] hit) {
        // A look vector of near-zero length skips both ray tests and falls back to the hit point.
        double length = Math.sqrt(look[0] * look[0] + look[1] * look[1] + look[2] * look[2]);
        if (length > 1e-9) {
            double[] unit = new double[] {look[0] / length, look[1] / length, look[2] / length};
            double toHit = Math.sqrt(sq(hit[0] - eye[0]) + sq(hit[1] - eye[1]) + sq(hit[2] - eye[2]));
            // A hit that is in a key's margin but on no plate lets the ray reach further on.
            boolean onlyMargin = keyAt(turns, hit[0], hit[1], hit[2]) >= 0
                    && !onPlate(turns, hit[0], hit[1], hit[2]);
            // The ray may reach past the hit point by ACROSS after a margin-only hit, and by
            // BEHIND otherwise.
            double reach = toHit + (onlyMargin ? ACROSS : BEHIND);
            int plate = keyOnRay(turns, eye, unit, reach, true);
            if (plate >= 0) {
                return plate;
            }
            int margin = keyOnRay(turns, eye, unit, reach, false);
            if (margin >= 0) {
                return margin;
            }
        }
        return keyAt(turns, hit[0], hit[1], hit[2]);
    }

    private static double sq(double v) {
        return v * v;
    }

    private static boolean onPlate(int turns, double x, double y, double z) {
        double[] north = ConsoleShape.unturn(x, z, turns);
        for (double[] b : BOXES) {
            // This tolerance lets a point lying on a face count despite rounding.
            double e = 1e-6;
            if (north[0] >= b[0] - e
                    && north[0] <= b[3] + e
                    && y >= b[1] - e
                    && y <= b[4] + e
                    && north[1] >= b[2] - e
                    && north[1] <= b[5] + e) {
                return true;
            }
        }
        return false;
    }

    private static double gap(double[] b, double x, double y, double z) {
        // This is the distance outside the box along each axis, and 0 along an axis the point lies
        // within.
        double dx = Math.max(Math.max(b[0] - x, 0), x - b[3]);
        double dy = Math.max(Math.max(b[1] - y, 0), y - b[4]);
        double dz = Math.max(Math.max(b[2] - z, 0), z - b[5]);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Depression in blocks at {@code ticks} into the press. */
    public static double sink(double ticks) {
        // For example, tick 1 sinks 0.002, tick 3 sinks 0.004 and tick 6 sinks 0.004 * 2 / 4 =
        // 0.002. Tick 8 and beyond, or tick 0 and below, sink 0.
        if (ticks <= 0 || ticks >= PRESS_TICKS) {
            return 0;
        }
        if (ticks < DOWN) {
            return SINK * ticks / DOWN;
        }
        if (ticks < DOWN + HELD) {
            return SINK;
        }
        return SINK * (PRESS_TICKS - ticks) / UP;
    }
}
