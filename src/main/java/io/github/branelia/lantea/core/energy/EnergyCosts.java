package io.github.branelia.lantea.core.energy;

/**
 * Opening-energy costs and sustain multipliers. Each platform builds this from its own
 * config, then derives connection budgets from the energy available.
 */
public record EnergyCosts(long opening, int crossDimensionMultiplier, int intergalacticMultiplier, long sustainPerTick) {

    /** The sustain multiplier for a cross-dimension connection. */
    public static final int CROSS_DIMENSION_SUSTAIN = 2;

    /** The sustain multiplier for an intergalactic connection. */
    public static final int INTERGALACTIC_SUSTAIN = 8;

    /** Constructs a cost set. Multipliers are at least 1, costs are non-negative. */
    public EnergyCosts {
        // Rejecting negatives keeps every product and sum non-negative, which the saturating
        // helpers rely on.
        if (opening < 0 || sustainPerTick < 0) {
            throw new IllegalArgumentException("costs cannot be negative");
        }
        if (crossDimensionMultiplier < 1 || intergalacticMultiplier < 1) {
            throw new IllegalArgumentException("multipliers must be at least 1");
        }
    }

    /** A free cost set (no energy). */
    public static final EnergyCosts FREE = new EnergyCosts(0, 1, 1, 0);

    /**
     * The opening cost for a connection. A cross-dimension connection costs the multiplied
     * amount; an intra-dimensional one costs the base opening.
     */
    public long openingCost(boolean crossDimension) {
        // Example: an opening of 1000 with multiplier 4 costs 4000.
        return crossDimension ? saturatedMultiply(opening, crossDimensionMultiplier) : opening;
    }

    /**
     * The opening cost for a connection's route — intergalactic dialling has its own
     * multiplier, not the cross-dimension one.
     */
    public long openingCost(boolean crossDimension, boolean otherGalaxy) {
        // Other-galaxy takes precedence over cross-dimension; the two multipliers are never
        // applied together.
        return otherGalaxy ? saturatedMultiply(opening, intergalacticMultiplier) : openingCost(crossDimension);
    }

    /** The per-tick sustain draw for a live connection, intergalactic-multiplied when {@code otherGalaxy}. */
    public long sustainPerTick(boolean otherGalaxy) {
        return otherGalaxy ? saturatedMultiply(sustainPerTick, INTERGALACTIC_SUSTAIN) : sustainPerTick;
    }

    /**
     * The per-tick sustain draw for a live connection's route; other-galaxy takes
     * precedence over cross-dimension.
     */
    public long sustainPerTick(boolean crossDimension, boolean otherGalaxy) {
        if (otherGalaxy) {
            return saturatedMultiply(sustainPerTick, INTERGALACTIC_SUSTAIN);
        }
        return crossDimension ? saturatedMultiply(sustainPerTick, CROSS_DIMENSION_SUSTAIN) : sustainPerTick;
    }

    /**
     * How many connections {@code stored} energy funds, each costing the opening plus the
     * base sustain over {@code maxDurationTicks}; unlimited when a connection is free.
     */
    public long connectionsAffordable(long stored, long maxDurationTicks, boolean crossDimension) {
        // Only the unmultiplied sustain rate counts. Example: stored 10000, opening 1000 and
        // sustain 5 over 200 ticks cost 2000 each, so 5 connections are funded.
        long each = saturatedAdd(openingCost(crossDimension), saturatedMultiply(sustainPerTick, maxDurationTicks));
        // Negative stored energy funds nothing. A free connection gives no divisor, so the count
        // is unbounded.
        return each == 0 ? Long.MAX_VALUE : Math.max(0, stored) / each;
    }

    /** Saturating multiply for energy products — saturates at the maximum instead of wrapping. */
    private static long saturatedMultiply(long a, long b) {
        // High bits nonzero means the true product exceeds Long.MAX_VALUE; so does the low
        // product going negative. Otherwise the product is exact.
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        return high == 0 && low >= 0 ? low : Long.MAX_VALUE;
    }

    /** Saturating add so duration arithmetic never wraps past {@link Long#MAX_VALUE}. */
    private static long saturatedAdd(long a, long b) {
        long sum = a + b;
        // Overflow is one-directional here: all inputs are non-negative, so a wrap yields negative.
        return sum < 0 ? Long.MAX_VALUE : sum;
    }
}
