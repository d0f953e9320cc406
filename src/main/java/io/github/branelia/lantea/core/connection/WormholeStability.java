/*
 * Rules for stabilised wormholes: they may stay open twice the usual time, and once they pass the
 * usual time their per-tick cost rises in whole-minute steps.
 */
package io.github.branelia.lantea.core.connection;

public final class WormholeStability {
  public static final int DURATION_MULTIPLIER = 2;
  public static final int TICKS_PER_MINUTE = 20 * 60;
  public static final int PER_MILLE_PER_MINUTE = 25;

  private WormholeStability() {}

  public static long maxDurationTicks(int usualTicks, boolean stabilised) {
    return stabilised ? (long) usualTicks * DURATION_MULTIPLIER : usualTicks;
  }

  public static long sustainPerTick(long usualCost, long openTicks, int usualTicks, boolean stabilised) {
    // The cost stays at its base unless the wormhole is stabilised, the cost is positive, and at
    // least one full minute has passed beyond usualTicks.
    if (!stabilised || usualCost <= 0 || openTicks < usualTicks + (long) TICKS_PER_MINUTE) {
      return usualCost;
    }
    // Adds 25 per mille for each whole extra minute. With base 2500, usual 6000 and open 8400,
    // that is 2 minutes and 50 per mille: 100 from the thousands, plus 25 from the remainder
    // rounded up, for 2625 in total.
    long perMille = (openTicks - usualTicks) / TICKS_PER_MINUTE * PER_MILLE_PER_MINUTE;
    try {
      long extra = Math.multiplyExact(usualCost / 1000, perMille);
      extra = Math.addExact(extra, (usualCost % 1000 * perMille + 999) / 1000);
      return Math.addExact(usualCost, extra);
    } catch (ArithmeticException overflow) {
      // Overflow saturates rather than wrapping to a negative cost.
      return Long.MAX_VALUE;
    }
  }
}
