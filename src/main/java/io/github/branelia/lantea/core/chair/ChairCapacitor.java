package io.github.branelia.lantea.core.chair;

/**
 * The chair's own charge in EU. It takes EU while charging, up to a per tick intake budget, and
 * gives it back on request.
 */
public final class ChairCapacitor {

    public static final long CAPACITY = 32768000L;
    public static final long MAX_VOLTAGE = 32768L;
    public static final long MAX_AMPERAGE = 4L;
    /** Volts times amps: four packets of the top voltage. */
    public static final long INTAKE = MAX_VOLTAGE * MAX_AMPERAGE;

    private long stored;
    /**
     * No real tick equals this, so the first insert always starts a fresh budget.
     */
    private long intakeTick = Long.MIN_VALUE;
    private long takenThisTick;

    public long stored() {
        return stored;
    }

    public void setStored(long amount) {
        // Clamps into zero to CAPACITY; a negative amount empties the store.
        this.stored = Math.max(0, Math.min(CAPACITY, amount));
    }

    public double fraction() {
        return stored / (double) CAPACITY;
    }

    /** EU it will take from a source this tick; nothing while not charging. */
    public long wants(long now, boolean charging) {
        if (!charging) {
            return 0;
        }
        // A count left over from an earlier tick is ignored, so the budget starts full on each new
        // tick.
        long taken = now == intakeTick ? takenThisTick : 0;
        // Never more than the free space or the budget left, and never below zero.
        return Math.max(0, Math.min(CAPACITY - stored, INTAKE - taken));
    }

    /** Takes up to {@code amount} EU; returns what it took. The tick budget resets with the time. */
    public long insert(long amount, long now, boolean charging, boolean simulate) {
        long taken = Math.min(Math.max(0, amount), wants(now, charging));
        if (!simulate && taken > 0) {
            if (now != intakeTick) {
                intakeTick = now;
                takenThisTick = 0;
            }
            takenThisTick += taken;
            // Stays within CAPACITY, because taken is never more than CAPACITY minus stored.
            stored += taken;
        }
        return taken;
    }

    /**
     * Packet intake for the EU line: packets of up to {@link #MAX_VOLTAGE}, as many of them, up to
     * the amperage, as the budget and the free space allow. Returns how many packets were taken.
     */
    public long acceptPackets(long voltage, long amperage, long now, boolean charging) {
        if (voltage <= 0 || voltage > MAX_VOLTAGE || amperage <= 0) {
            return 0;
        }
        // Integer division keeps only whole packets: 100000 EU wanted at 32768 volts gives 3
        // packets.
        long packets = Math.min(amperage, wants(now, charging) / voltage);
        if (packets > 0) {
            // Charging can be passed as true because packets is above zero only when wants saw
            // charging.
            insert(packets * voltage, now, true, false);
        }
        return packets;
    }

    /** Gives up to {@code amount} EU. Draw is uncapped here. */
    public long take(long amount, boolean simulate) {
        long given = Math.min(Math.max(0, amount), stored);
        if (!simulate) {
            stored -= given;
        }
        return given;
    }
}
