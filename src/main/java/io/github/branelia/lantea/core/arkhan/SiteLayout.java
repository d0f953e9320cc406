package io.github.branelia.lantea.core.arkhan;

/**
 * The three sites laid out in one frame, with the meadow gate at the origin:
 * their positions, the open ground around them, and the path and road
 * between them.
 */
public final class SiteLayout {

    private SiteLayout() {}

    public record Offset(int x, int z) {}

    /** The ruins, in meadow-gate coordinates. */
    public static final Offset RUINS = new Offset(14, 100);

    /** The downed jumper. */
    public static final Offset JUMPER = new Offset(34, 168);

    /** Radius of open ground kept around each site. */
    public static final int MEADOW_RADIUS = 33;

    public static final int RUINS_RADIUS = 25;

    public static final int JUMPER_RADIUS = 9;

    /** The jumper's yaw, along the line from the ruins to the jumper. */
    public static final float JUMPER_YAW =
            (float) Math.toDegrees(Math.atan2(-(JUMPER.x() - RUINS.x()), JUMPER.z() - RUINS.z()));

    /** The clearing around the jumper. */
    public static final int CLEARING_SINK = 1;
    public static final int CLEARING_FLAT = 7;

    private static double smooth(double t) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        // Smoothstep on the clamped value: 0 below 0, 1 above 1, 0.5 at 0.5.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /** Where the footpath runs at a given depth. */
    public static double pathX(int dz) {
        // The path stays on x 0 up to dz 20, then bends east and reaches the ruins' x of 14 from
        // dz 82. At dz 51 it is at 7.
        return RUINS.x() * smooth((dz - 20) / 62.0);
    }

    /** The footpath from the meadow to the ruins, and the open margin along it. */
    public static final int PATH_FROM = 5, PATH_TO = RUINS.z() - 14, PATH_CLEAR = 5;

    /** The old road running west from the meadow. */
    public static final int ROAD_FROM = -4, ROAD_TO = -75;

    public static final double ROAD_KEPT = 0.6;

    public static double roadShare(int dx) {
        // 0 at dx -4 and 1 at dx -75, rising westwards.
        return (ROAD_FROM - dx) / (double) (ROAD_FROM - ROAD_TO);
    }

    public static double roadZ(int dx) {
        double share = roadShare(dx);
        // The road drifts south from z 8 with a small wave. At the far end, 30 + 3 sin 6 is about
        // 29.2.
        return 8.0 + 22.0 * smooth(share) + 3.0 * Math.sin(share * 6.0);
    }

    /** Whether a cell lies on the footpath. */
    public static boolean onPath(int dx, int dz) {
        return dz >= PATH_FROM && dz <= PATH_TO && Math.abs(dx - pathX(dz)) <= 1.5;
    }

    public static boolean onRoad(int dx, int dz, double roll) {
        if (dx > ROAD_FROM || dx < ROAD_TO) return false;
        double share = roadShare(dx);
        // The road narrows from three wide to one past share 0.35.
        double half = share < 0.35 ? 1.5 : 0.5;
        // The threshold rises with share, so the road breaks up westwards. Below about 0.09 every
        // cell passes, and from about 0.96 none can, since the roll stays under 1.
        return Math.abs(dz - roadZ(dx)) <= half && roll >= share * 1.15 - 0.1;
    }

    /**
     * Whether a cell is open ground: near one of the sites, along the path,
     * or along the kept part of the road, each shrunk by the margin.
     */
    public static boolean open(int dx, int dz, int margin) {
        // A margin that reaches a radius removes that site entirely, since within rejects radii of
        // 0 or less.
        if (within(dx, dz, 0, 0, MEADOW_RADIUS - margin)
                || within(dx, dz, RUINS.x(), RUINS.z(), RUINS_RADIUS - margin)
                || within(dx, dz, JUMPER.x(), JUMPER.z(), JUMPER_RADIUS - margin)) {
            return true;
        }
        if (dz >= PATH_FROM && dz <= PATH_TO && Math.abs(dx - pathX(dz)) < PATH_CLEAR - margin) {
            return true;
        }
        // Only the first 60% of the road, down to dx -46, is kept open.
        return dx <= ROAD_FROM && dx >= ROAD_TO && roadShare(dx) < ROAD_KEPT
                && Math.abs(dz - roadZ(dx)) < PATH_CLEAR - margin;
    }

    /** 1 inside the jumper's flat clearing, fading to 0 at its radius. */
    public static double clearing(int dx, int dz) {
        double from = Math.hypot(dx - JUMPER.x(), dz - JUMPER.z());
        // 1 out to 7 blocks from the jumper and 0 from 9; at 8 it is 0.5.
        return 1.0 - smooth((from - CLEARING_FLAT) / (double) (JUMPER_RADIUS - CLEARING_FLAT));
    }

    private static boolean within(int dx, int dz, int x, int z, int radius) {
        // Longs keep the squared distances from overflowing.
        long fromX = dx - x, fromZ = dz - z;
        return radius > 0 && fromX * fromX + fromZ * fromZ <= (long) radius * radius;
    }

    /** A deterministic 0-1 roll per cell and purpose. */
    public static double roll(int x, int purpose, int z) {
        // The purpose gives the same cell independent rolls; RuinsLayout uses 11, 12 and 13. Long
        // overflow wraps and is part of the mixing.
        long mixed = x * 3129871L ^ z * 116129781L ^ purpose * -7046029254386353131L;
        mixed = mixed * mixed * 42317861L + mixed * 11L;
        // floorMod keeps the result between 0 and 0.9999, also for negative mixes.
        return Math.floorMod(mixed >> 16, 10000) / 10000.0;
    }
}
