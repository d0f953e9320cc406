package io.github.branelia.lantea.core.energy;

/**
 * A naquadah tank holding EU. A vial is opened and then flows into the tank at
 * {@link #POUR_PER_TICK} per tick.
 */
public final class NaquadahTank {

    /** Millibuckets per vial. */
    public static final int MB_PER_VIAL = 1;

    /** EU per millibucket. */
    public static final long EU_PER_MB = 8_192_000L;

    /** EU per vial. */
    public static final long EU_PER_VIAL = MB_PER_VIAL * EU_PER_MB;

    /** The most that flows in per tick. */
    public static final long POUR_PER_TICK = 204_800L;

    /** Ticks for a full vial to flow in. */
    public static final int TICKS_PER_POUR = (int) (EU_PER_VIAL / POUR_PER_TICK);

    /**
     * Each millibucket is 8,192,000 EU, so a full vial pours in at 204,800 per tick over 40 ticks.
     */
    private final int capacityMb;
    private long energy;
    /**
     * What remains of the open vial, 0..EU_PER_VIAL. Zero means no vial is open.
     */
    private long pouring;

    public NaquadahTank(int capacityMb) {
        if (capacityMb < 1) throw new IllegalArgumentException("a tank holds at least one vial");
        this.capacityMb = capacityMb;
    }

    public int capacityMb() { return capacityMb; }
    /**
     * The int is widened to long before the multiply, so large tanks do not overflow.
     */
    public long capacity() { return capacityMb * EU_PER_MB; }
    public long energy() { return energy; }
    public void setEnergy(long energy) { this.energy = Math.max(0, Math.min(capacity(), energy)); }
    /** What of the open vial has not yet flowed in. */
    public long pouring() { return pouring; }
    public void setPouring(long pouring) { this.pouring = Math.max(0, Math.min(EU_PER_VIAL, pouring)); }

    /** Whole millibuckets stored, rounded up. */
    public int millibuckets() { return (int) ((energy + EU_PER_MB - 1) / EU_PER_MB); }

    /** Whether a vial can be opened: nothing pouring and the tank not full. */
    public boolean readyForVial() { return pouring == 0 && energy < capacity(); }

    /** Open a vial. Returns false when the tank is not ready for one. */
    public boolean openVial() {
        // One vial at a time. The tank needs only some room, not a vial's worth; whatever does not
        // fit waits in pouring.
        if (!readyForVial()) return false;
        this.pouring = EU_PER_VIAL;
        return true;
    }

    /** One tick of pouring: moves up to {@link #POUR_PER_TICK} into the tank. Returns what moved. */
    public long flow() {
        // Limited by the room left. In a full tank the open vial stays put and resumes after
        // burn() frees space.
        long run = Math.min(Math.min(pouring, POUR_PER_TICK), capacity() - energy);
        if (run <= 0) return 0L;
        pouring -= run;
        energy += run;
        return run;
    }

    /** Accepts what fits. Returns what it took. */
    public long add(long amount) {
        // Goes straight into the tank, bypassing the open vial and the per-tick pour.
        long taken = Math.max(0, Math.min(amount, capacity() - energy));
        energy += taken;
        return taken;
    }

    /** Takes up to {@code amount}. Returns what it gave. */
    public long burn(long amount) {
        long burnt = Math.max(0, Math.min(amount, energy));
        energy -= burnt;
        return burnt;
    }
}
