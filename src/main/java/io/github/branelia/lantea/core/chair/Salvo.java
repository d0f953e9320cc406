package io.github.branelia.lantea.core.chair;

/**
 * The drone salvo: a ladder of sizes stepped with the wheel, and how many
 * drones one salvo sends for a number of targets.
 *
 * <p><b>The cap.</b> A salvo sends its size per target, but never more than {@link #MOST} drones.
 */
public final class Salvo {
    /**
     * The list must stay ascending: step() moves along indices, while valid() clamps values to the
     * first and last entries.
     */
    public static final int[] SIZES = {
            1, 2, 3, 5, 8 };

    /** The most drones one salvo may send. */
    public static final int MOST = 32;

    /** Drones dispatched per tick. */
    public static final int PER_TICK = 3;

    private Salvo() {
    }

    /** One wheel notch: up widens the salvo, down narrows it, clamped at the ladder's ends. */
    public static int step(int index, double wheel) {
        // Only the sign of the wheel counts, so each call moves one notch at most.
        if (wheel > 0) {
            return Math.min(SIZES.length - 1, index + 1);
        }
        if (wheel < 0) {
            return Math.max(0, index - 1);
        }
        return index;
    }

    /** A size clamped into the ladder's range. */
    public static int valid(int size) {
        // A size is clamped to 1..8 but not snapped to the ladder, so 4 stays 4.
        return Math.max(SIZES[0], Math.min(SIZES[SIZES.length - 1], size));
    }

    /**
     * How many drones one salvo sends: the size for each target, at least one
     * target, capped at {@link #MOST}.
     */
    public static int drones(int targets, int size) {
        // Zero targets counts as one. Three targets at size 8 send 24 drones; five would be 40,
        // capped to 32.
        return Math.min(MOST, Math.max(1, targets) * valid(size));
    }
}
