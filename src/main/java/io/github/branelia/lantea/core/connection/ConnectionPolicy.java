package io.github.branelia.lantea.core.connection;

/// The timings and limits of wormhole connections, read from the {@code connection.*} config keys.
/// @param establishTicks       ticks from the lock of the last chevron until the wormhole is open.
/// @param incomingTimeoutTicks ticks a gate waits for an announced incoming wormhole before giving up.
/// @param closeTicks           ticks a closing wormhole takes to shut down.
/// @param maxDurationTicks     ticks a wormhole may stay open.
/// @param maxConcurrent        how many connections may be open or opening at once.
public record ConnectionPolicy(
        int establishTicks,
        int incomingTimeoutTicks,
        int closeTicks,
        int maxDurationTicks,
        int maxConcurrent) {

    /**
     * Every value must be at least 1, so no deadline falls on the tick that schedules it and at
     * least one connection is allowed.
     */
    public ConnectionPolicy {
        requirePositive(establishTicks, "establishTicks");
        requirePositive(incomingTimeoutTicks, "incomingTimeoutTicks");
        requirePositive(closeTicks, "closeTicks");
        requirePositive(maxDurationTicks, "maxDurationTicks");
        requirePositive(maxConcurrent, "maxConcurrent");
    }

    private static void requirePositive(final int value, final String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, got " + value);
        }
    }
}
