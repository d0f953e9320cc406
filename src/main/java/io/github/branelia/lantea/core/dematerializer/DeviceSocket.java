package io.github.branelia.lantea.core.dematerializer;

/**
 * The dematerializer socket under a wraith dart, in the dart's own frame (x across, y up, z
 * ahead): the lens of a fitted device is a block-wide plate at the beam origin, {@code 0.84} up
 * and {@code 3.357} ahead.
 */
public final class DeviceSocket {

    /** Half the plate's width across and along. */
    public static final double HALF = 0.5;

    /** The plate's underside, and its thickness above that. */
    public static final double LOW = 0.84;
    public static final double THICK = 0.155;

    /** The plate's centre ahead of the dart's origin. */
    public static final double AHEAD = 3.357;

    private DeviceSocket() {
    }

    /** {@link #hit(double, double, double, double, double, double, double)} with no growth. */
    public static double hit(double ex, double ey, double ez, double dx, double dy, double dz) {
        return hit(ex, ey, ez, dx, dy, dz, 0.0);
    }

    /**
     * Where a ray from the eye {@code e} along {@code d} meets the socket grown by {@code grow} on
     * every side: the distance along the ray in units of {@code d}, 0 when the eye is inside, and
     * -1 on a miss.
     */
    public static double hit(double ex, double ey, double ez, double dx, double dy, double dz, double grow) {
        double[] low = {-HALF - grow, LOW - grow, AHEAD - HALF - grow};
        double[] high = {HALF + grow, LOW + THICK + grow, AHEAD + HALF + grow};
        double[] e = {ex, ey, ez};
        double[] d = {dx, dy, dz};
        double near = 0.0;
        double far = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1e-12) {
                // Parallel to this pair of faces: a miss unless already between them.
                if (e[axis] < low[axis] || e[axis] > high[axis]) return -1;
                continue;
            }
            double t0 = (low[axis] - e[axis]) / d[axis];
            double t1 = (high[axis] - e[axis]) / d[axis];
            near = Math.max(near, Math.min(t0, t1));
            far = Math.min(far, Math.max(t0, t1));
            if (near > far) return -1;
        }
        return near;
    }

    /** The middle of the socket's underside, as {x, y, z} in the dart's frame. */
    public static double[] underside() {
        return new double[] {0.0, LOW, AHEAD};
    }
}
