package io.github.branelia.lantea.core.shield;

/**
 * The glow a shield puts out when something hits it.
 *
 * <p>A hit does two things at once: a bright front spreads outward from where it lands, and the
 * brightness flickers for a few ticks. Both fade together, within {@link #LONGEST} ticks, which is
 * also how long anything is allowed to burn.
 */
public final class ShieldFlash {

    /** Ticks a hit visibly lasts. */
    public static final int LONGEST = 30;

    /** Ticks the flash takes to come up to full brightness. */
    private static final double RISE = 0.5;

    /** How soft the leading edge of the front is. */
    private static final double FRONT_SOFT = 0.3;

    /** Gain applied to the flash before it is capped at one. */
    private static final double FLARE_GAIN = 2.24;

    /** How far the flicker swings the brightness, in total. */
    private static final double SHAKE = 0.35;

    /** The flicker changes every half tick and stops after this many half ticks. */
    private static final int SHAKE_HALF_TICKS = 6;

    private ShieldFlash() {}

    /** What the flash peaks at. WEAK is clearly the least so that a small blow stays a brush. */
    public static double peak(ShieldHitSound size) {
        // The switch has no default, so adding a constant to ShieldHitSound fails to compile here
        // until it gets its own value.
        return switch (size) {
            case WEAK -> 0.75;
            case MEDIUM -> 0.8;
            case STRONG -> 0.9;
            case HUGE -> 1.0;
        };
    }

    /** How fast the front travels, per tick. HUGE is twice WEAK. */
    static double speed(ShieldHitSound size) {
        return switch (size) {
            case WEAK -> 0.30;
            case MEDIUM -> 0.38;
            case STRONG -> 0.42;
            case HUGE -> 0.60;
        };
    }

    /** How far from the centre the flash still reaches before falling off. */
    static double reach(ShieldHitSound size) {
        return switch (size) {
            case WEAK -> 0.65;
            case MEDIUM -> 0.85;
            case STRONG -> 1.20;
            case HUGE -> 2.20;
        };
    }

    /** The time constant, in ticks, of the flash's decay. */
    static double fades(ShieldHitSound size) {
        return switch (size) {
            case WEAK -> 5.0;
            case MEDIUM -> 5.0;
            case STRONG -> 5.5;
            case HUGE -> 6.0;
        };
    }

    /** The age a hit of this size is given when it is struck; negative, so it starts slightly delayed. */
    public static double struckAt(ShieldHitSound size) {
        // Because envelope() is zero below age 0, a WEAK hit stays dark for its first 0.72 ticks
        // and a HUGE one for only 0.1.
        return switch (size) {
            case WEAK -> -0.72;
            case MEDIUM -> -0.45;
            case STRONG -> -0.35;
            case HUGE -> -0.10;
        };
    }

    /**
     * The flicker on the flash's brightness, as a factor around 1.0, or exactly 1.0 once it has
     * settled. Each half tick draws a new value from the hit's seed.
     */
    static double shake(long seed, double ticks) {
        // The flicker lasts three ticks: age 2.9 gives half 5, which still flickers, and age 3.0
        // gives half 6, which has settled.
        int half = (int) Math.floor(ticks * 2.0);
        // Negative ages have to be caught here, because their floor would otherwise give a half
        // below the limit.
        if (ticks < 0.0 || half >= SHAKE_HALF_TICKS) {
            return 1.0;
        }
        // This mixes seed and half with multiply and shift steps. The same seed and half always
        // give the same value, so redrawing a frame does not change its flicker.
        long mixed = (seed + half) * -7046029254386353131L;
        mixed ^= mixed >>> 31;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 29;
        // The top 53 bits scaled into [0, 1), so the factor stays within [0.825, 1.175).
        double random = (mixed >>> 11) * 0x1.0p-53;
        return 1.0 + SHAKE * (random - 0.5);
    }

    /** How bright the flash is overall at this age: a quick rise, then an exponential fade. */
    private static double envelope(ShieldHitSound size, double ticks, long seed, double fades) {
        // Zero before the hit starts and from LONGEST on. This is the same range lasts() tests.
        if (ticks < 0.0 || ticks >= LONGEST) {
            return 0.0;
        }
        // Brightness climbs linearly to full at age 0.5, and the decay only starts after that. For
        // example, a WEAK hit at age 5.5 is scaled by exp(-1), about 0.37.
        double rise = Math.min(1.0, ticks / RISE);
        return rise * Math.exp(-Math.max(0.0, ticks - RISE) / fades) * shake(seed, ticks);
    }

    /**
     * The brightness one flash gives one surface element.
     *
     * @param ticks    the age of the hit
     * @param distance the element's distance from where the hit landed
     * @param seed     the seed of the hit
     * @return a brightness between 0 and 1
     */
    public static double flare(ShieldHitSound size, double ticks, double distance, long seed) {
        // If the envelope is zero, the rest is zero anyway; returning early skips the work.
        double now = envelope(size, ticks, seed, fades(size));
        if (now <= 0.0) {
            return 0.0;                                      // nothing to draw
        }
        // The front starts slightly out from the centre and moves outward.
        double front = 0.05 + speed(size) * ticks;
        // Nothing lights up beyond the front.
        double within = Math.max(0.0, Math.min(1.0, (front - distance) / FRONT_SOFT));
        // The flash falls off with distance.
        double swell = distance / reach(size);
        // Capped at one.
        return Math.min(1.0, FLARE_GAIN * peak(size) * now * within * Math.exp(-swell));
    }

    /**
     * Whether the flash should still be drawn at all. Past this age {@link #flare} answers zero
     * for every element.
     */
    public static boolean lasts(double ticks) {
        return ticks >= 0.0 && ticks < LONGEST;
    }
}
