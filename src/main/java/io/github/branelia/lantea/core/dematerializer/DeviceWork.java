package io.github.branelia.lantea.core.dematerializer;

/**
 * Mining a device out of a dart: the work goes as fast as breaking the dematerializer block would,
 * one stroke per tick, and is done at 1.
 */
public final class DeviceWork {

    /** The most ticks one stroke makes up for, when the player's reports come late. */
    public static final int MOST_TICKS = 5;

    /** Crack stages shown, 0 to 9. */
    public static final int STAGES = 10;

    private DeviceWork() {
    }

    /** The work per tick, from the block's destroy progress per tick. */
    public static double pace(float destroyProgress) {
        return Math.max(0.0, destroyProgress);
    }

    /**
     * The work done after a stroke at {@code now}. A fresh start counts one tick; going on, it
     * counts the ticks since the last stroke, none for a second report in the same tick and at
     * most {@link #MOST_TICKS}.
     */
    public static double stroke(double doneBefore, boolean going, long lastAt, long now, double pace) {
        long ticks = going ? Math.max(0, Math.min(MOST_TICKS, now - lastAt)) : 1;
        return doneBefore + ticks * pace;
    }

    public static boolean done(double done) {
        return done >= 1.0;
    }

    /** The crack stage to show for the work done, 0 to 9. */
    public static int crack(double done) {
        return Math.max(0, Math.min(STAGES - 1, (int) (done * STAGES)));
    }
}
