package io.github.branelia.lantea.core.util;

/**
 * The clock a drawn gate keys its visuals to.  It loops, so the seconds handed out as a float
 * stay small.
 */
public final class DrawClock {

    /** Six hours of game time, in ticks. */
    public static final long PERIOD = 20L * 60 * 60 * 6;

    private DrawClock() {}

    /**
     * Seconds of game time, wrapping every {@link #PERIOD} ticks.  The modulo runs on whole ticks,
     * so the wrap lands exactly on a tick boundary.
     */
    public static float seconds(long gameTime, float partialTick) {
        // The period is 432,000 ticks, which is 21,600 s. floorMod also keeps a negative game time
        // in range, so the result stays between 0 and just past 21,600.
        return (float) (((double) Math.floorMod(gameTime, PERIOD) + partialTick) / 20.0);
    }
}
