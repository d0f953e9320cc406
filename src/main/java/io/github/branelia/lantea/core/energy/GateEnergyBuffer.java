package io.github.branelia.lantea.core.energy;

/**
 * The gate's per-tick energy buffer. Fills arrive directly ({@link #insert}) or as wired packets
 * ({@link #acceptPackets}); everything held is cleared at {@link #endTick}. Zero-point EU is
 * tracked apart inside the same store.
 */
public final class GateEnergyBuffer {

    /** The default capacity. */
    public static final long CAPACITY = 131_072L;

    /** Packets above this voltage are refused. */
    public static final long MAX_VOLTAGE = 32_768L;

    /** The most amps taken from one offer. */
    public static final long MAX_AMPERAGE = 4L;

    /** Ticks a voltage rejection is remembered. */
    public static final long REJECTION_MEMORY_TICKS = 40L;

    /**
     * Positive, checked at construction; it bounds both room() and every recorded offer.
     */
    private final long capacity;
    /** All EU held, zero point included. */
    private long stored;
    /** Largest single offer seen this tick. */
    private long offered;
    /**
     * This and the other last-tick fields keep supply() from dropping to zero on the tick after a
     * fill.
     */
    private long offeredLastTick;
    /** EU accepted this tick. */
    private long received;
    private long receivedLastTick;
    /** The per-tick fill limit. */
    private long limit = Long.MAX_VALUE;
    /** When a packet was last refused for voltage. */
    private long rejectedAt = Long.MIN_VALUE;

    /** Zero-point EU inside {@link #stored}. */
    private long zeroPoint;
    /** Zero-point EU accepted this tick. */
    private long zeroPointReceived;
    private long zeroPointReceivedLastTick;
    /** Largest single zero-point offer seen this tick. */
    private long zeroPointOffered;
    private long zeroPointOfferedLastTick;

    public GateEnergyBuffer() {
        this(CAPACITY);
    }

    public GateEnergyBuffer(long capacity) {
        if (capacity <= 0L) throw new IllegalArgumentException("capacity must be positive: " + capacity);
        this.capacity = capacity;
    }

    /** Everything held, zero point included. */
    public long stored() {
        return stored;
    }

    public long capacity() {
        return capacity;
    }

    /** Set the per-tick fill limit; negative values count as zero. */
    public void limit(long perTick) {
        limit = Math.max(0L, perTick);
    }

    /** Room left under both the capacity and the limit. */
    private long room() {
        // Measured against everything held, so with limit 1000 and 600 held, 400 more fits. The
        // max keeps it non-negative when a lowered limit sits below what is held.
        return Math.max(0L, Math.min(capacity, limit) - stored);
    }

    /** Direct fill. Returns what fit. */
    public long insert(long amount, boolean simulate) {
        return insert(amount, simulate, false);
    }

    /** Direct fill; {@code zeroPoint} also books the amount as zero-point EU. Returns what fit. */
    public long insert(long amount, boolean simulate, boolean zeroPoint) {
        // The offer is recorded, clamped to 0..capacity, before anything is accepted. A simulated
        // insert, or one into a full buffer, still raises supply().
        long held = Math.min(Math.max(0L, amount), capacity);
        offered = Math.max(offered, held);
        if (zeroPoint) zeroPointOffered = Math.max(zeroPointOffered, held);
        long accepted = Math.max(0L, Math.min(amount, room()));
        if (!simulate) add(accepted, zeroPoint);
        return accepted;
    }

    private void add(long amount, boolean zeroPoint) {
        stored += amount;
        received += amount;
        if (zeroPoint) {
            this.zeroPoint += amount;
            zeroPointReceived += amount;
        }
    }

    /** Take up to an amount from everything held. Returns what it took. */
    public long extract(long amount, boolean simulate) {
        // Ordinary EU is what is held outside zero point. Example: 100 held with 30 zero point,
        // taking 80 leaves 20 held, of which 20 is zero point.
        long stated = stored - zeroPoint;
        long taken = Math.max(0L, Math.min(amount, stored));
        // Ordinary EU is spent first; zero point only covers what it could not.
        if (!simulate) {
            zeroPoint -= Math.max(0L, taken - stated);
            stored -= taken;
        }
        return taken;
    }

    /** Zero-point EU on hand. */
    public long zeroPointStored() {
        return zeroPoint;
    }

    /** Take zero-point EU only. Returns what it took. */
    public long extractZeroPoint(long amount, boolean simulate) {
        // Both counters drop together, which keeps zeroPoint no larger than stored.
        long taken = Math.max(0L, Math.min(amount, zeroPoint));
        if (!simulate) {
            zeroPoint -= taken;
            stored -= taken;
        }
        return taken;
    }

    /** The zero-point supply: the largest of this and last tick's zero-point fills and offers. */
    public long zeroPointSupply() {
        return Math.max(Math.max(zeroPointReceived, zeroPointReceivedLastTick),
                Math.max(zeroPointOffered, zeroPointOfferedLastTick));
    }

    /** Wired path. Returns amps taken. */
    public long acceptPackets(long voltage, long amperage, long now) {
        return acceptPackets(voltage, amperage, now, false);
    }

    /** Wired path; {@code zeroPoint} also books the EU as zero-point EU. Returns amps taken. */
    public long acceptPackets(long voltage, long amperage, long now, boolean zeroPoint) {
        // Non-positive voltage or amperage is ignored outright, and no offer is recorded.
        if (voltage <= 0L || amperage <= 0L) return 0L;
        // An over-voltage packet records only the rejection time. No offer is recorded and nothing
        // is taken.
        if (voltage > MAX_VOLTAGE) {
            rejectedAt = now;
            return 0L;
        }
        // At most 4 amps of at most 32,768 V is 131,072, so the product cannot overflow before the
        // capacity cap.
        long held = Math.min(Math.min(amperage, MAX_AMPERAGE) * voltage, capacity);
        offered = Math.max(offered, held);
        if (zeroPoint) zeroPointOffered = Math.max(zeroPointOffered, held);
        long wanted = room();
        // The offer is already recorded, so a full buffer still reports supply.
        if (wanted <= 0L) return 0L;
        // Amps taken: no more than offered, enough to cover the room (rounded up), and never
        // more than fit whole under the capacity.
        long cap = Math.min(amperage, MAX_AMPERAGE);
        // Amps are whole, so the fill may pass the per-tick limit by less than one packet but
        // never the capacity. Example: limit 40,000, empty, 32,768 V: rounding up gives 2 amps and
        // adds 65,536.
        long amps = Math.min(cap, Math.min(
                (wanted + voltage - 1L) / voltage,
                (capacity - stored) / voltage));
        add(amps * voltage, zeroPoint);
        return amps;
    }

    /** Roll the tick over: remember this tick's figures and clear everything held. */
    public void endTick() {
        // Everything held is cleared, so unspent EU never carries into the next tick. Only the
        // figures do.
        receivedLastTick = received;
        received = 0L;
        offeredLastTick = offered;
        offered = 0L;
        stored = 0L;
        zeroPointReceivedLastTick = zeroPointReceived;
        zeroPointReceived = 0L;
        zeroPointOfferedLastTick = zeroPointOffered;
        zeroPointOffered = 0L;
        zeroPoint = 0L;
    }

    /** The supply: the largest of this and last tick's fills and offers. */
    public long supply() {
        // Taking the larger of this tick and the last smooths over the tick boundary, when this
        // tick's figures start at zero.
        return Math.max(Math.max(received, receivedLastTick), Math.max(offered, offeredLastTick));
    }

    /** Whether a packet was refused for voltage within {@link #REJECTION_MEMORY_TICKS}. */
    public boolean rejectedRecently(long now) {
        // Long.MIN_VALUE means never rejected and is checked first, so now - rejectedAt cannot
        // overflow. The window is inclusive: a rejection at tick 100 still counts at tick 140.
        return rejectedAt != Long.MIN_VALUE && (now - rejectedAt) <= REJECTION_MEMORY_TICKS;
    }
}
