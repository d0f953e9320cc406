package io.github.branelia.lantea.core.energy;

/**
 * A generator's output cap: the most it hands out in one tick, however much fuel it holds.
 */
public final class GeneratorOutput {
    private final long perTick;
    /**
     * Long.MIN_VALUE means nothing has been delivered yet, and recent() then reports zero.
     */
    private long tick = Long.MIN_VALUE;
    private long delivered;

    public GeneratorOutput(long perTick) {
        if (perTick <= 0) throw new IllegalArgumentException("perTick must be positive: " + perTick);
        this.perTick = perTick;
    }

    public long perTick() {
        return perTick;
    }

    /** What this tick still admits, given the fuel on hand. */
    public long deliverable(long now, long fuel) {
        // Usage from an earlier tick counts as zero; the reset happens lazily in take.
        long used = now == tick ? delivered : 0L;
        return Math.max(0L, Math.min(fuel, perTick - used));
    }

    /** The same, under an extra cap. */
    public long deliverable(long now, long fuel, long cap) {
        long used = now == tick ? delivered : 0L;
        // Example: perTick 8192, cap 4096, with 3000 used gives 1096. A cap at or below what is
        // used gives zero.
        return Math.max(0L, Math.min(fuel, Math.min(perTick, cap) - used));
    }

    /** Commit what was moved this tick. Returns the amount committed. */
    public long take(long now, long amount, long fuel) {
        // Only perTick and fuel bound this. An extra cap from the three-argument deliverable is
        // not applied here.
        long moved = Math.min(Math.max(0L, amount), deliverable(now, fuel));
        // A zero move leaves the tick untouched, so lastTick() is the last tick that actually
        // delivered.
        if (moved > 0L) {
            if (now != tick) {
                tick = now;
                delivered = 0L;
            }
            delivered += moved;
        }
        return moved;
    }

    /** What was delivered on the last delivering tick, if that was this tick or the one before; otherwise zero. */
    public long recent(long now) {
        // Delivery on the previous tick still counts, so readers running before this tick's
        // delivery see a value.
        return tick != Long.MIN_VALUE && now - tick <= 1 ? delivered : 0L;
    }

    /** The tick it last delivered on. */
    public long lastTick() {
        return tick;
    }
}
