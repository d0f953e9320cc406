package io.github.branelia.lantea.core.chair;

/**
 * Timing of the Alterans record: its captioned lines and the stars behind
 * them.
 */
public final class AlteransRecord {

    private AlteransRecord() {
    }

    public static final double SECONDS = 40.0;
    /**
     * 40 seconds at 20 ticks a second is 800 ticks.
     */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);

    /** Seconds between one line and the next. */
    private static final double LINE = 4.2;
    /** Seconds before the first line appears. */
    private static final double FIRST = 1.0;

    /**
     * The unnamed stage at 0 gives a blank gap until the first line. The last line starts at 1 +
     * 4.2 × 8 = 34.6 seconds.
     */
    public static final Captions LINES = new Captions("lantea.alterans", SECONDS,
            0.0, "",
            FIRST, "elsewhere",
            FIRST + LINE, "disagreement",
            FIRST + LINE * 2, "leaving",
            FIRST + LINE * 3, "crossing",
            FIRST + LINE * 4, "avalon",
            FIRST + LINE * 5, "astria_porta",
            FIRST + LINE * 6, "seeded",
            FIRST + LINE * 7, "plague",
            FIRST + LINE * 8, "two_roads");

    /** Seconds at which the stars begin to fade out. */
    public static final double FADE = SECONDS - 2.0;

    /**
     * The stars light over the first 2 seconds and fade over 1.6 seconds from 38, so they are gone
     * at 39.6.
     */
    public static double stars(double seconds) {
        double lit = smooth(seconds / 2.0);
        double out = smooth((seconds - FADE) / 1.6);
        return lit * (1.0 - out);
    }

    public static double smooth(double t) {
        return Captions.smooth(t);
    }
}
