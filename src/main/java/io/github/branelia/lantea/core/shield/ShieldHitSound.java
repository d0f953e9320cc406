package io.github.branelia.lantea.core.shield;

/**
 * How a blow is felt on the shield, in sound and in sight alike, read off the size of whatever
 * hit it: width times width times height.
 */
public enum ShieldHitSound {
    WEAK, MEDIUM, STRONG, HUGE;

    /** Below this, the blow is WEAK. */
    static final double WEAK_BELOW = 0.3;

    /** From this on, the blow is at least STRONG. */
    static final double STRONG_FROM = 2.5;

    /** From this on, the blow is HUGE. */
    static final double HUGE_FROM = 5.0;

    public static ShieldHitSound of(double width, double height) {
        // Size is width squared times height; for example, 0.6 by 1.8 gives 0.648, which is
        // MEDIUM. Bands are [0, 0.3) WEAK, [0.3, 2.5) MEDIUM, [2.5, 5) STRONG, and 5 or more HUGE.
        // A NaN size fails every comparison and reads as HUGE.
        double size = width * width * height;
        if (size < WEAK_BELOW) {
            return WEAK;
        }
        if (size < STRONG_FROM) {
            return MEDIUM;
        }
        return size < HUGE_FROM ? STRONG : HUGE;
    }
}
