package io.github.branelia.lantea.core.energy;

/**
 * Converts gate energy for extraction through a Forge Energy port.
 */
public final class ForgeEnergyDischarge {

    private ForgeEnergyDischarge() {}

    /**
     * Whole EU to take this tick, bounded by what the receiver will accept, the per-tick limit and what
     * is stored. Rounds down.
     */
    public static long euToTake(int accepted, int feRate, long stored, long perTick) {
        if (accepted <= 0 || stored <= 0 || perTick <= 0) return 0;
        // Accepted FE divided by the rate rounds down to whole EU. For example, 10 FE at rate 4
        // takes 2 EU.
        return Math.min(Math.min(accepted / rate(feRate), perTick), stored);
    }

    /** What {@code eu} baseline-EU is reported as to a Forge Energy network, at FE {@code feRate}. */
    public static int fe(long eu, int feRate) {
        if (eu <= 0) return 0;
        long rate = rate(feRate);
        // Checking before multiplying keeps the product inside int; larger amounts report
        // Integer.MAX_VALUE.
        return eu > Integer.MAX_VALUE / rate ? Integer.MAX_VALUE : (int) (eu * rate);
    }

    /** At least 1, so the rate can always be divided by. */
    private static int rate(int feRate) {
        return Math.max(1, feRate);
    }
}
