package io.github.branelia.lantea.core.transit;

/** The look of an intergalactic trip through the gate, as a function of time. */
public final class IntergalacticTunnel {

    /** Length of the reference animation in seconds. */
    public static final double REFERENCE_SECONDS = 5.0;

    private static final double IN_GALAXY_TICKS = 65.0;

    private static final double TO_GALAXY_TICKS = 100.0;
    private static final double FPS = 12.0;

    private static final double LAST = 42.0;

    /** Frames of the looping middle section. */
    private static final double LOOP_FROM = 23.0;

    private static final double LOOP_TO = 35.0;
    private static final double LOOP = LOOP_TO - LOOP_FROM;
    /**
     * Entry is 23 / 12, about 1.92 s, exit is 7 / 12, about 0.58 s, and the middle section takes
     * the remaining 2.5 s.
     */
    private static final double ENTRY = LOOP_FROM / FPS;
    private static final double EXIT = (LAST - LOOP_TO) / FPS;
    private static final double MIDDLE = REFERENCE_SECONDS - ENTRY - EXIT;

    /** Number of passes through the loop in the middle section. */
    private static final int LAPS = 4;

    /** Strength of the speed variation over the middle section. */
    private static final double RUSH = 0.375;

    /** Times, strengths and tints of the flashes. */
    private static final double[] BURST_AT = {2.20, 2.95, 3.75};
    private static final double[] BURST_STRENGTH = {0.80, 1.00, 0.90};

    private static final float[][] BURST_TINT = {
        {0.75F, 0.92F, 1.00F},
        {0.72F, 0.55F, 1.00F},
        {0.95F, 0.90F, 1.00F}
    };

    /** Span in which the gap opens and closes again. */
    private static final double VOID_FROM = 2.95;

    private static final double VOID_TO = 3.55;

    /** Integration step for the zoom. */
    private static final double ZOOM_STEP = 1.0 / 120.0;

    private IntergalacticTunnel() {}

    /**
     * Real ticks to spend on one trip: the travel time stretched by the reference length over
     * 3.25 seconds, but never shorter than the travel time itself.
     */
    public static int ticks(int travelTicks) {
        // For example, 65 ticks becomes round(65 * 5 / 3.25) = 100 ticks.
        int scaled = (int) Math.round(travelTicks * (REFERENCE_SECONDS / 3.25));
        return Math.max(travelTicks, scaled);
    }

    /** Everything the renderer needs about the tunnel at one moment of one trip. */
    public record Look(
            float frame,
            float effects,
            float gap,
            float burst,
            float[] tint,
            float warp,
            float zoom,
            float swell) {}

    /** The look of the tunnel {@code seconds} into a trip lasting {@code duration} seconds. */
    public static Look at(double seconds, double duration) {
        double t = reference(seconds, duration);
        double effects = effects(t);
        double burst = 0;
        // The tint stays all zero when no flash is active, because the division below is then
        // skipped.
        float[] tint = new float[3];
        for (int i = 0; i < BURST_AT.length; i++) {
            double strength = BURST_STRENGTH[i] * burstShape(t - BURST_AT[i]);
            burst += strength;
            for (int c = 0; c < 3; c++) {
                tint[c] += (float) (strength * BURST_TINT[i][c]);
            }
        }
        // The threshold avoids dividing by almost nothing; above it, the tint is the
        // strength-weighted average of the flash tints.
        if (burst > 1.0e-4) {
            for (int c = 0; c < 3; c++) {
                tint[c] /= (float) burst;
            }
        }
        // The gap opens over 2.90 to 3.10 s and closes over 3.45 to 3.65 s, so it is fully open
        // from about 3.10 to 3.45 s.
        double gap = smooth(VOID_FROM - 0.05, VOID_FROM + 0.15, t) * (1.0 - smooth(VOID_TO - 0.10, VOID_TO + 0.10, t));
        double warp = 0.30 * effects * Math.sin(2.0 * Math.PI * t / 1.25) + 0.55 * burst;
        double frame;
        double swell = 1.0;
        if (t < ENTRY) {
            frame = t * FPS;
        } else if (t > REFERENCE_SECONDS - EXIT) {
            frame = Math.min(LOOP_TO + (t - (REFERENCE_SECONDS - EXIT)) * FPS, LAST);
        } else {
            double share = (t - ENTRY) / MIDDLE;
            // frames played through the loop, eased so the pace varies over the middle section
            double played = LAPS * LOOP * (share - RUSH * Math.sin(2.0 * Math.PI * share) / (2.0 * Math.PI));
            // Played never goes negative, so lap stays in [0, 1).
            double lap = played % LOOP / LOOP;
            frame = LOOP_FROM + lap * LOOP;
            double fromSeam = Math.min(lap, 1.0 - lap) * LOOP;
            // The swell peaks at the loop seam, where lap is near 0 or 1, with a width of about
            // one frame. It is at most 1.15, reached when effects is 1.
            swell = 1.0 + 0.15 * effects * Math.exp(-fromSeam * fromSeam / 2.0);
        }
        return new Look(
                (float) frame,
                (float) effects,
                (float) gap,
                (float) burst,
                tint,
                (float) warp,
                (float) zoom(t),
                (float) swell);
    }

    static double reference(double seconds, double duration) {
        // A duration of zero or less counts as a finished trip, so t is 5 s.
        double share = duration > 0.0 ? seconds / duration : 1.0;
        return Math.max(0.0, Math.min(1.0, share)) * REFERENCE_SECONDS;
    }

    static double effects(double t) {
        double p = t / REFERENCE_SECONDS;
        // Effects rise over 1.5 to 2.25 s and fall over 3.7 to 4.4 s of reference time.
        return smooth(0.30, 0.45, p) * (1.0 - smooth(0.74, 0.88, p));
    }

    private static double burstShape(double x) {
        if (x < -0.05) {
            return 0.0;
        }
        // Each flash ramps up linearly over 50 ms before its time, then decays with a time
        // constant of 0.2 s.
        return x < 0.0 ? (x + 0.05) / 0.05 : Math.exp(-x / 0.20);
    }

    /** The zoom accumulated up to reference time {@code t}. */
    static double zoom(double t) {
        double sum = 0.0;
        // Every call integrates from zero, so t = 5 costs about 600 steps. The last step is
        // shortened so the sum covers exactly [0, t], and t <= 0 gives 0.
        for (double at = 0.0; at < t; at += ZOOM_STEP) {
            double step = Math.min(ZOOM_STEP, t - at);
            double burst = 0.0;
            for (int i = 0; i < BURST_AT.length; i++) {
                burst += BURST_STRENGTH[i] * burstShape(at - BURST_AT[i]);
            }
            sum += (0.30 + 1.20 * effects(at) + 2.50 * burst) * step;
        }
        return sum;
    }

    private static double smooth(double from, double to, double x) {
        // This needs from != to, or the division produces NaN.
        double t = Math.max(0.0, Math.min(1.0, (x - from) / (to - from)));
        return t * t * (3.0 - 2.0 * t);
    }
}
