package io.github.branelia.lantea.core.energy;

/**
 * The power crystal's charge arithmetic.
 */
public final class PowerCrystal {

    /** A full crystal's charge. */
    public static final long CAPACITY = 2_000_000_000L;

    public static final long OPENING_ANOTHER_WORLD = 8_000_000L;

    public static final long HELIOPOLIS_LEFT = 2_000_000L;

    /** Where a crystal is found, and the charge band it comes with. */
    public enum Found {
        /**
         * Bands are fractions of CAPACITY. EARTH and HELIOPOLIS have equal ends, so their charge
         * is fixed: EARTH gives 560,000,000.
         */
        EARTH(0.28, 0.28),
        ELSEWHERE(0.30, 0.80),
        NOX(0.75, 0.80),
        HELIOPOLIS(0.001, 0.001);

        private final double least;
        private final double most;

        Found(double least, double most) {
            this.least = least;
            this.most = most;
        }

        /** A charge at a roll in [0, 1], linear across the band. */
        public long charge(double roll) {
            double clamped = Math.max(0d, Math.min(1d, roll));
            // Example: ELSEWHERE at roll 0.5 gives 0.55 × 2,000,000,000 = 1,100,000,000.
            return Math.round(CAPACITY * (least + (most - least) * clamped));
        }
    }

    private PowerCrystal() {}

    public static long clamp(long charge) {
        return Math.max(0, Math.min(charge, CAPACITY));
    }

    /** The charge at a percent of capacity, clamped to 0..100. */
    public static long ofPercent(int percent) {
        // The percent is clamped before the multiply. 50 gives 1,000,000,000, and the largest long
        // product is 2 × 10¹¹.
        return clamp(Math.round(CAPACITY * Math.max(0, Math.min(100, percent)) / 100.0));
    }
}
