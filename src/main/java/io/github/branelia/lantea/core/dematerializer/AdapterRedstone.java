package io.github.branelia.lantea.core.dematerializer;

/**
 * The adapter's redstone: a powered neighbour drives the beam, and keeps driving it for
 * {@link #HOLD_TICKS} after the signal drops, so a button's pulse still lets the beam charge.
 * The buffer's fill is read back by comparators.
 */
public final class AdapterRedstone {

    /** Ticks the beam stays held after the last powered sample. */
    public static final int HOLD_TICKS = 20;

    /** The buffer size that reads as a full signal. */
    public static final int FULL = PatternBuffer.CAPACITY;

    private long poweredAt = Long.MIN_VALUE / 2;

    /** Takes this tick's sample of the neighbour signal. */
    public void signal(boolean powered, long gameTime) {
        if (powered) {
            poweredAt = gameTime;
        }
    }

    /** Whether redstone holds the beam at {@code gameTime}. */
    public boolean holds(long gameTime) {
        // Half of Long.MIN_VALUE keeps the subtraction from overflowing before any signal.
        long since = gameTime - poweredAt;
        return since >= 0 && since < HOLD_TICKS;
    }

    /**
     * The comparator signal for a buffer holding {@code bufferSize}: 0 when empty, at least 1 for
     * anything held, and 15 when full.
     */
    public static int comparator(int bufferSize) {
        if (bufferSize <= 0) {
            return 0;
        }
        return 1 + Math.min(FULL, bufferSize) * 14 / FULL;
    }
}
