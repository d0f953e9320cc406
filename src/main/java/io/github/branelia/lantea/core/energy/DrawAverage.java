package io.github.branelia.lantea.core.energy;

/** A rolling average of energy drawn per tick, measured over 20 tick windows. */
public final class DrawAverage {

    /** The window length in ticks. */
    public static final int WINDOW = 20;

    private long start = Long.MIN_VALUE;
    private long sum;
    private long average;

    /** Records {@code amount} drawn during {@code tick}, rolling the window if due. */
    public void add(long tick, long amount) {
        roll(tick);
        // Negative amounts count as zero.
        sum += Math.max(0, amount);
    }

    /** Rolls the window at {@code tick} without recording anything. */
    public void roll(long tick) {
        if (start == Long.MIN_VALUE) {
            start = tick;
            // The first call only anchors the window. An add on that tick is still counted.
            return;
        }
        if (tick - start < WINDOW) {
            return;
        }
        // Close the window; if a whole later window passed with no draws, that empty
        // window is the latest one, so the average is 0.
        average = tick - start < 2 * WINDOW ? sum / WINDOW : 0;
        sum = 0;
        // This keeps windows on the original grid: a start of 10 rolled at tick 47 becomes 30.
        start = tick - (tick - start) % WINDOW;
    }

    /** The last completed window's average draw per tick, read after {@link #roll}. */
    public long perTick() {
        return average;
    }
}
