package io.github.branelia.lantea.core.chair;

/**
 * Star map opening and closing timings. Each line launches after a delay that
 * grows with its normalised height ({@code 1.4 * height^0.8}) plus a little
 * jitter, capped at {@link #LAST_DELAY_SECONDS}, and then glides for
 * {@link #FLIGHT_SECONDS}.
 */
public final class StarMapTiming {
    /** The glide's length. */
    public static final double FLIGHT_SECONDS = 1.0;
    /** The latest any line launches. */
    public static final double LAST_DELAY_SECONDS = 1.6;
    /** How long the whole opening takes: the last launch plus one glide. */
    public static final double OPEN_SECONDS = 2.6;
    /** How long the whole closing takes. */
    public static final double CLOSE_SECONDS = 0.8;

    private StarMapTiming() {
    }

    /** A line's launch delay for its normalised height and jitter, both 0 to 1. */
    public static double delay(double normalisedHeight, double jitter) {
        double height = clamp(normalisedHeight);
        // 1.4 + 0.2 already equals 1.6, so the cap is the same as the largest sum. A height of 0.5
        // gives 1.4 × 0.574 ≈ 0.80 s before jitter.
        return Math.min(LAST_DELAY_SECONDS, 1.4 * Math.pow(height, 0.8) + 0.2 * clamp(jitter));
    }

    /** The fraction the line stands at, 0 to 1, right now. */
    public static double opening(double seconds, double normalisedHeight, double jitter) {
        return clamp((seconds - delay(normalisedHeight, jitter)) / FLIGHT_SECONDS);
    }

    /**
     * The closing: the fraction the line still stands at. Lower lines start
     * closing later, each over half a second, eased 1 − v² so it drops shut
     * instead of sliding.
     */
    public static double closing(double seconds, double normalisedHeight, double jitter) {
        // Starts fall in 0.05–0.30 s, and adding the 0.5 s drop keeps every line inside
        // CLOSE_SECONDS.
        double start = (1 - clamp(normalisedHeight)) * 0.25 + 0.05 * clamp(jitter);
        double v = clamp((seconds - start) / 0.5);
        // Halfway through the drop the line still stands at 0.75.
        return 1 - v * v;
    }

    /**
     * The back-ease: 0 at t = 0 and 1 at t = 1, and a short way past 1 in
     * between.
     */
    public static double overshoot(double t) {
        // With these constants the curve peaks near 1.10 at t ≈ 0.58.
        double c1 = 1.70158;
        double c3 = c1 + 1;
        double u = clamp(t) - 1;
        return 1 + c3 * u * u * u + c1 * u * u;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
