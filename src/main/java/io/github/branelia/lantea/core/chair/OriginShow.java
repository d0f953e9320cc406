package io.github.branelia.lantea.core.chair;

/**
 * The beats of the Origin show: bodies drawn to one another, straining, and
 * thrown apart.
 *
 * <p><b>Rule-of-thumb.</b> Constants and queries only. Drawing the bodies belongs to the client, which
 * feeds the times in and decides what is on screen.
 */
public final class OriginShow {
    /** The whole film, seconds. */
    public static final double SECONDS = 26.0;
    /** The film's length in ticks, twenty per second. */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20);
    /** The strain starts building. */
    public static final double FORMING = 2.5;
    /** How long the strain takes to build from {@link #FORMING}, seconds. */
    public static final double STRAIN = 14.5;
    /** Motion stops and the separation begins. */
    public static final double STOP = 17.0;
    /** How long the separation takes, seconds. */
    public static final double APART = 3.0;
    /** The answer begins. */
    public static final double ANSWER = 19.0;
    /** The answer fades. */
    public static final double FADE = 24.6;
    /** How many answers there are. */
    public static final int ANSWERS = 6;

    /** The draw levels, each from the matching time in {@link #DRAW_FROM} on. */
    private static final long[] DRAW = {
            8192L, 32768L, 65536L, 131072L };
    /**
     * Must be ascending and the same length as DRAW; the draw is the last level whose start has
     * passed.
     */
    private static final double[] DRAW_FROM = {
            0.0, 5.0, 9.0, 12.5 };

    private OriginShow() {
    }

    /** The time the motion runs on: the show's seconds, frozen at {@link #STOP}. */
    public static double motion(double seconds) {
        // After STOP the motion time stays at 17, so anything driven by it holds its final value.
        return Math.min(seconds, STOP);
    }

    /**
     * The draw at a moment: stepped up through the levels on the approach,
     * back to the first from {@link #STOP} on.
     */
    public static long draw(double seconds) {
        // Checked before the loop, which would otherwise leave the top level in force after STOP.
        if (seconds >= STOP) {
            return DRAW[0];
        }
        long draw = DRAW[0];
        // For example, 10 s gives 65536; negative times keep DRAW[0].
        for (int i = 0; i < DRAW.length; i++) {
            if (seconds >= DRAW_FROM[i]) {
                draw = DRAW[i];
            }
        }
        return draw;
    }

    /**
     * How much the bodies are strained against each other: rising from
     * {@link #FORMING} to {@link #STOP}, then letting go over a second and a half.
     */
    public static double strain(double seconds) {
        // (STOP - FORMING) / STRAIN = 14.5 / 14.5 = 1, so the rise reaches its end exactly at
        // STOP.
        double rise = smooth((motion(seconds) - FORMING) / STRAIN);
        // Over the 1.5 s after STOP the hold falls from 1, releasing the strain.
        double hold = seconds < STOP ? 1.0 : 1.0 - smooth((seconds - STOP) / 1.5);
        return rise * hold;
    }

    /** How far the bodies have been thrown apart. */
    public static double apart(double seconds) {
        // The separation begins 0.3 s after STOP and runs for APART seconds, to 20.3 s.
        return smooth((seconds - STOP - 0.3) / APART);
    }

    /** The same curve the captions ease in with. */
    public static double smooth(double t) {
        return Captions.smooth(t);
    }
}
