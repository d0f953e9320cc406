package io.github.branelia.lantea.core.wraith;

/**
 * When the first raid is allowed to come: never before {@link #WAIT} ticks have passed, and not
 * before nightfall.
 */
public final class FirstRaid {

    /** Least wait in ticks before the first raid. */
    public static final long WAIT = 3600;

    /** Night as the clock counts it: past sunset, before sunrise. */
    public static final long NIGHT_FROM = 13_000;

    /** Time of day at which the dark ends for raids. */
    public static final long HOLD_AT = 22_000;

    /** Ticks past the gate time during which a spawn is still held. */
    public static final long HELD_AFTER = 240L * 20;

    private FirstRaid() {}

    /**
     * Whether a spawn {@code ticksToGate} ticks from its gate time is held: from {@link #WAIT}
     * ticks before it until {@link #HELD_AFTER} ticks after it.
     */
    public static boolean held(long ticksToGate) {
        // Both ends are inclusive: with the current values, this holds for ticksToGate from -4800
        // to 3600.
        return ticksToGate <= WAIT && ticksToGate >= -HELD_AFTER;
    }

    /**
     * How long to wait before the first raid: {@link #WAIT} in the dark, otherwise at least
     * until nightfall.
     */
    public static long wait(long timeOfDay, long toNightfall) {
        // A nightfall closer than WAIT still waits the full WAIT.
        return dark(timeOfDay) ? WAIT : Math.max(WAIT, toNightfall);
    }

    public static boolean dark(long timeOfDay) {
        // floorMod keeps a negative time within the day. Dark covers 13,000 to 21,999.
        long time = Math.floorMod(timeOfDay, 24_000);
        return time >= NIGHT_FROM && time < HOLD_AT;
    }

    /** The absolute clock time nightfall next lands on. */
    public static long nextNightfall(long sunTime) {
        long time = Math.floorMod(sunTime, 24_000);
        long dayStart = sunTime - time;
        // Exactly at nightfall, the next one is a day later. For example, 30,000 gives time 6,000,
        // day start 24,000, and a result of 37,000.
        return time < NIGHT_FROM ? dayStart + NIGHT_FROM : dayStart + 24_000 + NIGHT_FROM;
    }
}
