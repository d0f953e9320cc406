package io.github.branelia.lantea.core.energy;

/**
 * The gate's EU capacitor: charged by its sources, spent on dialling. Only part of a payment
 * arrives ({@link #ARRIVES_TENTHS} tenths of it); {@link #receive} charges the arrival and hands
 * back whatever did not fit.
 */
public final class GateCapacitor {

    /** The most EU the capacitor holds. */
    public static final long CAPACITY = 8_192_000L;

    /** What one chevron costs. */
    public static final long CHEVRON_COST = 512L;

    /** The rate for a node source. */
    public static final long NODE_RATE = 65_536L;

    /** The rate for a power crystal. */
    public static final long CRYSTAL_RATE = 65_536L;

    /** The rate for a zero-point source. */
    public static final long ZERO_POINT_RATE = 131_072L;

    /** The share of a payment that arrives, in tenths: delivered = paid × 7 / 10. */
    public static final int ARRIVES_TENTHS = 7;

    /**
     * Kept within 0..CAPACITY: the constructor clamps, charge never exceeds room(), and pay and
     * drain never take more than is stored.
     */
    private long stored;

    public GateCapacitor() {
        this(0L);
    }

    public GateCapacitor(long stored) {
        this.stored = clamp(stored);
    }

    /** Clamp a charge into the capacitor's range. */
    public static long clamp(long stored) {
        return Math.max(0L, Math.min(CAPACITY, stored));
    }

    public long stored() {
        return stored;
    }

    /** Room left to charge into. */
    public long room() {
        return CAPACITY - stored;
    }

    public boolean full() {
        return stored >= CAPACITY;
    }

    /** Charge up to the offered amount, never past a full capacitor. Returns what it took. */
    public long charge(long offered) {
        // A negative offer takes nothing. With room 100, an offer of 500 takes 100 and leaves the
        // capacitor full.
        long taken = Math.max(0L, Math.min(offered, room()));
        stored += taken;
        return taken;
    }

    /** Take the whole amount or nothing. True when it was paid (or nothing was owed). */
    public boolean pay(long amount) {
        // A zero or negative amount succeeds without touching the charge, so a free action never
        // fails.
        if (amount <= 0L) return true;
        if (amount > stored) return false;
        stored -= amount;
        return true;
    }

    /** Take up to an amount. Returns what it took. */
    public long drain(long amount) {
        long given = Math.max(0L, Math.min(amount, stored));
        stored -= given;
        return given;
    }

    /** What arrives of a payment of {@code paid} EU. */
    public static long arrived(long paid) {
        // Zero or negative payments deliver nothing. Example: 25 paid gives 2 × 7 + 5 × 7 / 10 =
        // 14 + 3 = 17, so the exact 17.5 is rounded down.
        if (paid <= 0L) return 0L;
        // Divide before multiply so a large payment can't overflow `paid * 7`.
        return (paid / 10L) * ARRIVES_TENTHS + (paid % 10L) * ARRIVES_TENTHS / 10L;
    }

    /** Charge what arrives of {@code paid}; returns the part of the arrival that did not fit. */
    public long receive(long paid) {
        long arrived = arrived(paid);
        // Example: with room 10, paying 25 delivers 17; 10 is charged and 7 is handed back.
        return arrived - charge(arrived);
    }

    /** A dial's price: the opening draw plus a fixed cost per chevron. */
    public static long dialCost(long opening, int chevrons) {
        // Negative chevron counts add nothing. Example: opening 1000 with 9 chevrons costs 1000 +
        // 9 × 512 = 5608.
        return opening + CHEVRON_COST * Math.max(0, chevrons);
    }
}
