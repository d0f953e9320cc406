package io.github.branelia.lantea.core.chair;

/**
 * Timing of a dial from the chair: a lead-in, then the chevrons locking one
 * by one, then a tail.
 */
public final class ChairDial {

    private ChairDial() {
    }

    public static final int REACH = 64;

    /** Ticks before the chevrons start locking. */
    public static final int LEAD_TICKS = 12;
    /** Ticks between one chevron locking and the next. */
    public static final int LOCK_TICKS = 5;
    /** Ticks drawn after the last chevron locks. */
    public static final int TAIL_TICKS = 30;

    /** The tick at which the given chevron, counted from 0, locks. */
    public static int lockAt(int chevron) {
        // Chevron 0 locks at tick 17 and each later one 5 ticks on, so chevron 6 locks at 47.
        return LEAD_TICKS + (chevron + 1) * LOCK_TICKS;
    }

    /** How many of the chevrons are locked at this tick. */
    public static int lockedBy(double tick, int chevrons) {
        int locked = 0;
        // Ticks may be fractional; the count never passes chevrons.
        while (locked < chevrons && tick >= lockAt(locked)) {
            locked++;
        }
        return locked;
    }

    /** Ticks a dial of this many chevrons is drawn for, tail included. */
    public static int drawnFor(int chevrons) {
        // Seven chevrons are drawn for 47 + 30 = 77 ticks.
        return ChairDial.lockAt(chevrons - 1) + ChairDial.TAIL_TICKS;
    }

}
