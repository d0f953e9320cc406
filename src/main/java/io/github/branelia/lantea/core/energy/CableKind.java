package io.github.branelia.lantea.core.energy;

/** The three cable tiers. */
public enum CableKind {
    THIN(2, 2048L),
    MEDIUM(4, 16384L),
    HEAVY(6, 131072L);

    private final int sixteenths;
    private final long perTick;

    CableKind(int sixteenths, long perTick) {
        this.sixteenths = sixteenths;
        this.perTick = perTick;
    }

    /** How many sixteenths of a block wide this cable is. */
    public int sixteenths() {
        return sixteenths;
    }

    /** How much energy this cable carries per tick. */
    public long limit() {
        return perTick;
    }

    /**
     * Per-stretch carry limits for each tier — a tier's rate scaled by
     * {@code energyPerUnit}, capped at {@link Long#MAX_VALUE} rather than overflowing.
     *
     * @param energyPerUnit the energy value of one unit
     */
    public static long[] limits(long energyPerUnit) {
        // The returned array is indexed by each tier's ordinal.
        var kinds = values();
        var out = new long[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // The product is exact only when its high half is zero and its low half is
            // non-negative; otherwise the tier saturates. Example: HEAVY at 4 per unit gives
            // 524288.
            out[i] = Math.multiplyHigh(kinds[i].perTick, energyPerUnit) == 0
                && kinds[i].perTick * energyPerUnit >= 0
                ? kinds[i].perTick * energyPerUnit
                : Long.MAX_VALUE;
        }
        return out;
    }
}
