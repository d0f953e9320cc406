package io.github.branelia.lantea.core.energy;

/**
 * The unit energy is shown in.
 *
 * <p>EU is the baseline; FE is the baseline times the configured rate.
 */
public enum EnergyUnit {

    EU, FE;

    /** {@code eu} baseline-EU read in this unit, at FE {@code feRate}; saturates on overflow. */
    public long of(long eu, int feRate) {
        // Long.MAX_VALUE passes through unchanged, so an already saturated amount stays saturated.
        if (this == EU || eu == Long.MAX_VALUE) return eu;
        long fe = eu * feRate;
        // Overflow shows when dividing back does not return eu. It saturates toward eu's sign. For
        // example, eu 4 at rate 4 gives 16.
        return feRate != 0 && fe / feRate != eu ? (eu < 0 ? Long.MIN_VALUE : Long.MAX_VALUE) : fe;
    }

    /** {@code eu} baseline-EU read in this unit, at FE {@code feRate} (floating, for coefficients). */
    public double of(double eu, int feRate) {
        return this == EU ? eu : eu * feRate;
    }
}
