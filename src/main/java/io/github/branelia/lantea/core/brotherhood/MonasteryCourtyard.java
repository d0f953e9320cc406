package io.github.branelia.lantea.core.brotherhood;

/**
 * The centre court of the mural hall.
 */
public final class MonasteryCourtyard {

    /** Five trees on the lawn. */
    public static final int[][] TREES = {{37, 13}, {16, 30}, {14, 38}, {45, 4}, {20, 18}};

    /** The seven doors onto the court, and the two paths between them. */
    public static final double[][] DOORS = {{40.0, 19.5}, {27.5, 14.0}, {27.5, 39.0}, {2.0, 6.0}, {54.0, 6.0},
            {19.0, 3.0}, {37.0, 3.0}};
    /**
     * Both paths start at the door at (27.5, 39.0) and end at another door, so each is a straight
     * segment between two door points.
     */
    public static final double[][][] WAYS = {
            {{27.5, 39.0}, {40.0, 19.5}},
            {{27.5, 39.0}, {27.5, 14.0}}};

    /** Clearances kept from the doors and from the paths. */
    public static final double FROM_DOORS = 6.0;
    public static final double FROM_WAYS = 4.0;

    private MonasteryCourtyard() {}

    public static double fromDoors(double x, double z) {
        // Stays at Double.MAX_VALUE only if DOORS is empty.
        double best = Double.MAX_VALUE;
        for (double[] d : DOORS) {
            best = Math.min(best, Math.hypot(x - d[0], z - d[1]));
        }
        return best;
    }

    public static double fromWays(double x, double z) {
        double best = Double.MAX_VALUE;
        for (double[][] w : WAYS) {
            double dx = w[1][0] - w[0][0];
            double dz = w[1][1] - w[0][1];
            // t is the projection onto the segment, clamped to 0..1, so beyond an end the distance
            // is to that endpoint. For example, (30, 30) against the second path gives t = 0.36,
            // nearest point (27.5, 30), distance 2.5, inside FROM_WAYS.
            double t = Math.max(0.0, Math.min(1.0, ((x - w[0][0]) * dx + (z - w[0][1]) * dz) / (dx * dx + dz * dz)));
            best = Math.min(best, Math.hypot(x - (w[0][0] + t * dx), z - (w[0][1] + t * dz)));
        }
        return best;
    }
}
