package io.github.branelia.lantea.core.state;

/**
 * The order the chevrons lock in: first the sides (8, 7, 6 and then 3, 2, 1),
 * then the bottom chevrons 5 and 4. The final lock of an address always goes
 * to the top chevron.
 */
public final class ChevronOrder {

    /** Position of the top chevron, which takes the final lock. */
    private static final int TOP = 0;

    private static final int[] SIDES = {8, 7, 6, 3, 2, 1};
    private static final int[] BOTTOM = {5, 4};

    private ChevronOrder() {}

    /** Number of locks with a chevron: the side and bottom chevrons plus the top one. */
    public static int size() {
        return SIDES.length + BOTTOM.length + 1;
    }

    /**
     * Which chevron carries lock {@code lock}, given an address of
     * {@code length} chevrons. The top chevron takes the final lock; locks
     * past the sides fall on the bottom chevrons.
     */
    public static int chevronForLock(int lock, int length) {
        // size() is 9, so locks 0-8 are valid whatever the address length.
        if (lock < 0 || lock >= size()) {
            throw new IllegalArgumentException("no chevron for lock " + lock);
        }
        // The final lock is checked before the tables. With length 7, lock 6 goes to the top
        // chevron instead of chevron 5.
        if (lock == length - 1) {
            return TOP;
        }
        if (lock < SIDES.length) {
            return SIDES[lock];
        }
        // Locks 6 and 7 map to chevrons 5 and 4. Lock 8, when it is not the final lock, is clamped
        // and repeats chevron 4.
        return BOTTOM[Math.min(lock - SIDES.length, BOTTOM.length - 1)];
    }
}
