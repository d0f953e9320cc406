package io.github.branelia.lantea.core.state;

/// The tick durations the pure state machine burns through, injected so they can be tuned.
/// @param symbolTicks      ticks for a symbol to spin into place.
/// @param lockTicks        ticks for a chevron to lock.
/// @param establishTimeoutTicks ticks to wait for an established wormhole before giving up.
/// @param resetTicks       the cooldown the state machine rests in before returning to IDLE.
/// @param dhdLockTicks     ticks for a chevron lock of a symbol typed on the DHD.
/// @param dhdIdleTicks     ticks a DHD entry may stay idle before it is abandoned.
public record GateTimings(
        int symbolTicks,
        int lockTicks,
        int establishTimeoutTicks,
        int resetTicks,
        int dhdLockTicks,
        int dhdIdleTicks) {

    /// Default DHD timings, used by the four-timing constructor.
    public static final int DEFAULT_DHD_LOCK_TICKS = 20;

    public static final int DEFAULT_DHD_IDLE_TICKS = 900;

    /** The previous DHD idle timeout. */
    public static final int OLD_DHD_IDLE_TICKS = 600;

    /**
     * Every duration must be at least 1, so no deadline falls on the tick that schedules it.
     */
    public GateTimings {
        requirePositive(symbolTicks, "symbolTicks");
        requirePositive(lockTicks, "lockTicks");
        requirePositive(establishTimeoutTicks, "establishTimeoutTicks");
        requirePositive(resetTicks, "resetTicks");
        requirePositive(dhdLockTicks, "dhdLockTicks");
        requirePositive(dhdIdleTicks, "dhdIdleTicks");
    }

    /// Four-timing form: the DHD pair takes the defaults.
    public GateTimings(final int symbolTicks, final int lockTicks,
                       final int establishTimeoutTicks, final int resetTicks) {
        // The DHD pair defaults to 20 lock ticks and 900 idle ticks.
        this(symbolTicks, lockTicks, establishTimeoutTicks, resetTicks,
                DEFAULT_DHD_LOCK_TICKS, DEFAULT_DHD_IDLE_TICKS);
    }

    private static void requirePositive(final int value, final String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, got " + value);
        }
    }
}
