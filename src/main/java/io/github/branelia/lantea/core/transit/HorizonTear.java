package io.github.branelia.lantea.core.transit;

/**
 * The horizon tearing apart, driven by a seed.
 *
 * <p>Each point of the horizon gets a threshold from layered value noise;
 * as the tear progresses, points whose threshold has been passed are gone.
 */
public record HorizonTear(long seed) {

    public static final double TICKS = 12;

    /** How far the lifetime may vary either way, as a fraction. */
    static final double PACE = 0.15;

    /** Scale of the noise pattern across the face. */
    static final double HOLES = 0.75;

    /** Weight of the fine per-point noise mixed into the pattern. */
    static final double RAGGED = 0.04;

    /** How far the tear reaches past the full pattern, so every point goes. */
    static final double OVERSHOOT = 1.08;

    /** The threshold margin over which a point fades out. */
    static final double FRAY = 0.02;

    /** The duration, in ticks: {@link #TICKS}, give or take {@link #PACE}. */
    public double duration() {
        // The duration is fixed per seed and lies between 10.2 and 13.8 ticks.
        return TICKS * (1 + PACE * (2 * unit(1) - 1));
    }

    /** Whether the tear is still going this many ticks after it started. */
    public boolean going(double ticks) {
        return ticks >= 0 && ticks < duration();
    }

    /** The smallest amount a point keeps while it is still fading. */
    static final double SMALLEST = 0.4;

    /** How much of a point is left this many ticks in, from 0 to 1. */
    public double left(double across, double up, double ticks) {
        // Before the start, nothing is torn.
        if (ticks < 0) return 1;
        double progress = Math.min(1, ticks / duration());
        // Ease out: fast at first, slowing towards the end.
        double eased = 1 - (1 - progress) * (1 - progress);
        // Because tearsAt stays below 1 and OVERSHOOT is above 1, remaining drops below zero by
        // the end for every point.
        double remaining = tearsAt(across, up) - eased * OVERSHOOT;
        if (remaining <= 0) return 0;
        // A point stays whole until its remaining margin falls below FRAY, fades to SMALLEST, then
        // vanishes at once. For example, remaining 0.006 gives 0.7.
        return Math.min(1, SMALLEST + remaining / FRAY);
    }

    /** The point's threshold in [0, 1]: when, in eased progress, it tears. */
    double tearsAt(double across, double up) {
        double turn = unit(2) * Math.PI * 2;
        // The seeded rotation, a scale between 0.6 and 0.9 and an offset of up to 64 give each
        // seed a different pattern.
        double scale = HOLES * (0.8 + 0.4 * unit(3));
        double x = (across * Math.cos(turn) - up * Math.sin(turn)) * scale + 64 * unit(4);
        double y = (across * Math.sin(turn) + up * Math.cos(turn)) * scale + 64 * unit(5);

        // Three octaves of value noise, normalised back to [0, 1].
        double pattern = (noise(x, y) + 0.5 * noise(2 * x + 7, 2 * y) + 0.25 * noise(4 * x, 4 * y + 3))
                / 1.75;

        // Stretch the middle of the range to fill [0, 1].
        double spread = Math.max(0, Math.min(1, (pattern - 0.25) / 0.5));

        // Per 1/16 block noise, finer than the pattern, for ragged edges.
        double own = hash((long) Math.floor(across * 16), (long) Math.floor(up * 16), 6);

        // The result stays in [0, 1), since spread is at most 1 and own is below 1.
        return 0.96 * spread + 0.04 * own;
    }

    private double noise(double x, double y) {
        // Floor is used rather than a cast, so negative coordinates map to the lower lattice point
        // and the fraction stays in [0, 1).
        long xi = (long) Math.floor(x);
        long yi = (long) Math.floor(y);
        double u = fade(x - xi);
        double v = fade(y - yi);
        double bottom = lerp(u, hash(xi, yi, 0), hash(xi + 1, yi, 0));
        double top = lerp(u, hash(xi, yi + 1, 0), hash(xi + 1, yi + 1, 0));
        return lerp(v, bottom, top);
    }

    private double unit(int salt) {
        // This is a per-seed constant; salt 17 keeps it apart from the noise and ragged-edge
        // hashes.
        return hash(salt, -salt, 17);
    }

    private double hash(long x, long y, int salt) {
        // Long multiplication wraps on overflow, and the mixing relies on that. The low 24 bits
        // then give a value in [0, 1).
        long value = seed * 0x9E3779B97F4A7C15L + x * 0xBF58476D1CE4E5B9L + y * 0x94D049BB133111EBL + salt * 0xD6E8FEB86659FD93L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value = value ^ (value >>> 31);
        return (value & 0xFFFFFFL) / (double) (1 << 24);
    }

    private static double fade(double t) {
        // This is 6t^5 - 15t^4 + 10t^3, which is 0 at 0, 1 at 1 and flat at both ends, so lattice
        // borders show no creases.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        // Unlike lerp in HorizonCrossing, this takes t first.
        return a + (b - a) * t;
    }
}
