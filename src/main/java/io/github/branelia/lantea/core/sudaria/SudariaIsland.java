package io.github.branelia.lantea.core.sudaria;

/// The shape of the whole of Sudaria: how far out the island reaches,
/// and how far past its shore the deep ocean begins.
public final class SudariaIsland {

    /// Mean radius of the shore.
    public static final double RADIUS = 940.0;

    /// Distance past the shore over which the falloff runs.
    public static final double FALL = 170.0;

    private SudariaIsland() {
    }

    /// Shore radius at an angle: the mean radius with a few sine
    /// wobbles, so the coast is not a circle.
    public static double shoreAt(double angle) {
        // The wobbles add up to at most 0.17, so the shore lies between 780.2 and 1099.8 from the
        // origin.
        return RADIUS * (1.0
                + 0.075 * Math.sin(3 * angle + 1.3)
                + 0.050 * Math.sin(5 * angle + 0.4)
                + 0.030 * Math.sin(9 * angle + 2.1)
                + 0.015 * Math.sin(17 * angle + 0.7));
    }

    /// 0 inside the shore, rising smoothly to 1 at FALL past it.
    public static double shore(double x, double z) {
        double dist = Math.sqrt(x * x + z * z);
        double extent = shoreAt(Math.atan2(z, x));
        if (dist <= extent) {
            return 0.0;
        }
        double t = Math.min(1.0, (dist - extent) / FALL);
        // Smoothstep: 85 past the shore gives 0.5. Beyond FALL, t is held at 1.
        return t * t * (3.0 - 2.0 * t);
    }
}
