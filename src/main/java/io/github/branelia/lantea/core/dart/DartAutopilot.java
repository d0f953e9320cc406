package io.github.branelia.lantea.core.dart;

/**
 * The autopilot's geometry: which key to press to ease toward a goal, and
 * where the dart's belly lies relative to its position and heading.
 */
public final class DartAutopilot {

    private DartAutopilot() {}

    /**
     * The key (-1, 0 or 1) whose eased next value lands nearest the wanted one;
     * ties keep the earlier key.
     */
    static int pick(double now, double wanted, double most) {
        int best = 0;
        double nearest = Double.MAX_VALUE;
        for (int key = -1; key <= 1; key++) {
            // Each candidate eases a fifth of the way from now toward key × most.
            double next = now + 0.2 * (key * most - now);
            double miss = Math.abs(next - wanted);
            // A later key must beat the best by more than 1e-9 to replace it. Keys are tried from
            // -1 up, so a tie keeps the lower key.
            if (miss < nearest - 1e-9) {
                nearest = miss;
                best = key;
            }
        }
        return best;
    }

    /** The horizontal point 3.357 blocks behind the given position along the yaw. */
    public static double[] belly(double x, double z, double yaw) {
        double[] nose = nose(yaw);
        return new double[] {x - nose[0] * 3.357, z - nose[1] * 3.357};
    }

    /** Unit horizontal heading (x, z) for a yaw in degrees. */
    static double[] nose(double yaw) {
        double h = Math.toRadians(yaw);
        // Yaw 0 faces +z as (0, 1). Yaw 90 faces -x as (-1, 0).
        return new double[] {-Math.sin(h), Math.cos(h)};
    }
}
