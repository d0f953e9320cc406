package io.github.branelia.lantea.core.iris;

/** The shutter's opening and closing. */
public final class IrisMotion {

    /** Ticks from fully open to fully shut. */
    public static final int TICKS = 34;

    /** Share shut from which {@link #lift} starts rising. */
    public static final double LIFT_FROM = 0.8D;

    /** Time into the motion → how shut, 0 open, 1 closed. */
    private static final double[] MEASURED = {
        0.00, 0.05, 0.10, 0.15, 0.20, 0.26, 0.34, 0.45, 0.58, 0.70, 0.80, 0.89, 0.96, 1.00
    };

    /** Monotone cubic tangents for {@link #MEASURED}. */
    private static final double[] SLOPES = slopes(MEASURED);

    private IrisMotion() {}

    /** How shut the shutter is {@code ticks} into its motion. */
    public static double shut(boolean shut, double ticks) {
        // Opening plays the same curve, taking 1 minus the share moved.
        double moved = measured(ticks / TICKS);
        return shut ? moved : 1.0D - moved;
    }

    /** Ticks into the motion at which the shutter is {@code share} shut, found by bisection. */
    public static double ticksAt(double share, boolean shut) {
        // Opening targets 1 minus the share, matching shut(); shares outside 0..1 are clamped.
        double target = Math.max(0.0D, Math.min(1.0D, shut ? share : 1.0D - share));
        double lo = 0;
        double hi = 1;
        // Forty halvings of 0..1 leave an error near 1e-12 of the motion. This relies on measured
        // never decreasing.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2.0D;
            if (measured(mid) < target) lo = mid;
            else hi = mid;
        }
        // Scaled from a 0..1 share of the motion back to ticks.
        return (lo + hi) / 2.0D * TICKS;
    }

    /** Eased 0..1 ramp as {@code share} goes from {@link #LIFT_FROM} to fully shut. */
    public static double lift(double share) {
        double x = Math.max(0.0D, Math.min(1.0D, (share - LIFT_FROM) / (1.0D - LIFT_FROM)));
        // Share 0.9 gives x=0.5 and a lift of 0.5.
        return x * x * (3 - 2 * x);
    }

    static double measured(double done) {
        int last = MEASURED.length - 1;
        // Fourteen samples make thirteen segments: done 0.5 gives x=6.5, between 0.34 and 0.45.
        double x = Math.max(0.0D, Math.min(1.0D, done)) * last;
        // Capping at the last segment makes done=1 land on t=1 of segment 12. That returns exactly
        // MEASURED[13], 1.0.
        int i = Math.min((int) x, last - 1);
        double t = x - i;
        double t2 = t * t;
        double t3 = t2 * t;
        // Cubic Hermite between samples i and i+1; the slopes are per sample step, matching t.
        return (2 * t3 - 3 * t2 + 1) * MEASURED[i]
                + (t3 - 2 * t2 + t) * SLOPES[i]
                + (-2 * t3 + 3 * t2) * MEASURED[i + 1]
                + (t3 - t2) * SLOPES[i + 1];
    }

    /** Tangents that keep the curve inside its samples. */
    private static double[] slopes(double[] ys) {
        int n = ys.length - 1;
        double[] d = new double[n];
        for (int j = 0; j < n; j++) d[j] = ys[j + 1] - ys[j];
        double[] m = new double[n + 1];
        m[0] = d[0];
        m[n] = d[n - 1];
        // A sample that is a peak, or lies next to a flat, gets a zero tangent, so the curve
        // cannot overshoot it.
        for (int j = 1; j < n; j++) m[j] = d[j - 1] * d[j] > 0 ? (d[j - 1] + d[j]) / 2.0D : 0.0D;
        // Flat segments get flat tangents; steep ones are scaled back to stay monotone.
        for (int j = 0; j < n; j++) {
            if (d[j] == 0) {
                m[j] = 0.0D;
                m[j + 1] = 0.0D;
            } else {
                double a = m[j] / d[j];
                double b = m[j + 1] / d[j];
                // Tangent ratios outside a circle of radius 3 are scaled back onto it, which keeps
                // the segment monotone.
                if (a * a + b * b > 9) {
                    double k = 3 / Math.sqrt(a * a + b * b);
                    m[j] = k * a * d[j];
                    m[j + 1] = k * b * d[j];
                }
            }
        }
        return m;
    }
}
