package io.github.branelia.lantea.core.chair;

/**
 * The beats of the Parallel Realities show.
 *
 * <p><b>Rule-of-thumb.</b> Constants and queries only. What is drawn belongs
 * to the client, which feeds the times in and decides what is on screen.
 *
 * <p>Every instant is a plain function of the show's seconds, so the same
 * numbers replay the same film on every client.
 */
public final class ParallelRealitiesShow {
    /** The whole show, seconds. */
    public static final double SECONDS = 38.0;
    /**
     * 38 s × 20 = 760 ticks.
     */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20);
    /** The base draw, EU per tick. */
    public static final long EU_PER_TICK = 131_072L;

    public static final double BRANCHING = 2;
    public static final double SPLITS_PER_SECOND = 1.6;
    /** Depth of the branching tree. */
    public static final int TREE_DEPTH = 8;

    /** The window starts to appear. */
    public static final double WINDOW = 7.5;
    public static final double SCAN = 8.5;
    public static final double TUNING = 11.0;

    /** The reads: each branch is read for this many seconds. */
    public static final double BRANCH_SECONDS = 3.0;
    /**
     * From TUNING the four reads cover 11–14, 14–17, 17–20 and 20–23 s, finishing exactly at
     * LOCKED.
     */
    public static final int BRANCHES = 4;
    public static final double LOCKED = 23.0;
    public static final double EMERGE = 24.0;
    public static final double SITS = 26.8;
    /** The head turns back. */
    public static final double TURNS = 29.5;
    public static final double CLOSING = 34.5;

    /** How fast the scan advances, blocks per second. */
    public static final double SCAN_SPEED = 5;
    public static final int SCAN_RADIUS = 12;

    /** The outcomes. */
    public static final int STAYED = 0;
    public static final int FELL = 1;
    public static final int FROZE = 2;
    public static final int NOTHING = 3;

    /** The branch value once no branch is being read any more. */
    public static final int SAME = -1;
    /** The instability starts building. */
    public static final double UNSTABLE = 23.0;

    /** The tear. */
    public static final double TEAR = 31.0;
    public static final double TORN_SECONDS = 33.0;
    /**
     * 33 s × 20 = 660 ticks.
     */
    public static final int TORN_TICKS = (int) Math.ceil(TORN_SECONDS * 20);
    /** The peak draw at the tear, EU per tick. */
    public static final long TORN_PEAK = 524_288L;

    public static final Captions CAPTIONS = new Captions(
            "lantea.parallel_realities", SECONDS, 0.0, "", 0.5, "electron",
            4.6, "branches", 7.6, "chair",
            9.8, "scan", 11.6, "listening",
            23.2, "here", 27.2, "someone",
            34.6, "cost");
    /** The captions of the torn show, ending after the listening. */
    public static final Captions TORN_CAPTIONS = new Captions(
            "lantea.parallel_realities", TORN_SECONDS, 0.0, "", 0.5, "electron",
            4.6, "branches", 7.6, "chair",
            9.8, "scan", 11.6, "listening",
            23.2, "");

    private ParallelRealitiesShow() {
    }

    /** Which of the branches is being read; {@link #SAME} from {@link #LOCKED} on. */
    public static int branch(double seconds) {
        if (seconds >= LOCKED) {
            return SAME;
        }
        // Before TUNING the max gives branch 0. At 15.5 s, 4.5 / 3 truncates to branch 1; the
        // modulo never wraps before LOCKED.
        return (int) (Math.max(0.0, seconds - TUNING) / BRANCH_SECONDS) % BRANCHES;
    }

    /**
     * How steady the picture is: dipping to nothing at every change of branch
     * while tuning, and 1 outside of it.
     */
    public static double steadiness(double seconds) {
        if (seconds < TUNING || seconds >= LOCKED) {
            return 1;
        }
        // The sine is zero at each branch change (11, 14, 17 and 20 s). The 0.3 power flattens the
        // dips, so a sine of 0.5 gives 0.81.
        return Math.pow(Math.abs(Math.sin((seconds - TUNING) / BRANCH_SECONDS * Math.PI)), 0.3);
    }

    /** The window frame: how much of it stands. */
    public static double window(double seconds) {
        return smooth((seconds - WINDOW) / 2.0) * (1.0 - smooth((seconds - CLOSING) / 2.5));
    }

    /** How far the scan has reached, in blocks. */
    public static double scanned(double seconds) {
        // For example, 10.5 s gives 2 × 5 = 10 blocks.
        return Math.max(0.0, seconds - SCAN) * SCAN_SPEED;
    }

    /**
     * How far the tree has grown: from two seconds on, at
     * {@link #SPLITS_PER_SECOND}, up to nine.
     */
    public static double grown(double seconds) {
        // The tree reaches the cap of 9 at 2 + 9/1.6 = 7.625 s.
        return Math.max(0.0, Math.min(9.0, (seconds - 2.0) * SPLITS_PER_SECOND));
    }

    /**
     * How far the head is turned away, up to 0.9, turning back over two
     * seconds from {@link #TURNS}.
     */
    public static double headAway(double seconds) {
        return (1.0 - smooth((seconds - TURNS) / 2.0)) * 0.9;
    }

    /** The instability, rising from {@link #LOCKED} to {@link #TEAR}. */
    public static double instability(double seconds) {
        // The instability builds over the 8 s between LOCKED and TEAR.
        return Math.pow(smooth((seconds - LOCKED) / (TEAR - LOCKED)), 1.5);
    }

    /** The window in the torn show: it collapses at the tear. */
    public static double tornWindow(double seconds) {
        // Unlike window(), the frame collapses in 0.4 s from TEAR instead of closing from CLOSING.
        return smooth((seconds - WINDOW) / 2.0) * (1.0 - smooth((seconds - TEAR) / 0.4));
    }

    /**
     * The draw through the torn show: rising with the instability, the peak for
     * half a second at the tear, then back to the base.
     */
    public static long tornDraw(double seconds) {
        if (seconds >= TEAR) {
            // The peak holds for [31, 31.5) s.
            return seconds < TEAR + 0.5 ? TORN_PEAK : EU_PER_TICK;
        }
        // This reaches TORN_PEAK when the instability reaches 1.
        return EU_PER_TICK + Math.round((TORN_PEAK - EU_PER_TICK) * instability(seconds));
    }

    public static double smooth(double t) {
        return Captions.smooth(t);
    }
}
