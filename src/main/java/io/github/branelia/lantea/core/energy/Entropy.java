/*
 * Turns stored energy and capacity into the share still empty: percent computes it to 16 decimals,
 * and format picks how many of those digits to show.
 */
package io.github.branelia.lantea.core.energy;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Expresses how empty a store is as a percentage. */
public final class Entropy {
    private static final int SIGNIFICANT_DIGITS = 2;

    /** The most decimals ever shown. */
    private static final int MAX_DECIMALS = 14;

    private Entropy() {}

    public static BigDecimal percent(long stored, long capacity) {
        if (capacity <= 0) {
            return BigDecimal.valueOf(100);
        }
        // Out-of-range stores are clamped, so an overfull store reads 0 and a negative one reads
        // 100.
        long clamped = Math.max(0, Math.min(stored, capacity));
        if (clamped == capacity) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(capacity - clamped)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(capacity), 16, RoundingMode.HALF_UP);
    }

    public static String format(long stored, long capacity) {
        BigDecimal percent = percent(stored, capacity);
        if (percent.signum() == 0) {
            return "0%";
        }
        if (stored <= 0) {
            return "100%";
        }
        int decimals;
        if (percent.compareTo(BigDecimal.ONE) >= 0) {
            decimals = SIGNIFICANT_DIGITS;
        } else {
            // Below one percent, keep two digits after the leading zeroes, truncating.
            int leadingZeros = -percent.precision() + percent.scale();
            decimals = Math.min(MAX_DECIMALS, leadingZeros + SIGNIFICANT_DIGITS);
        }
        BigDecimal shown = percent.setScale(decimals, RoundingMode.DOWN).stripTrailingZeros();
        // A store that is not full never shows 0%, so a value truncated to zero is shown as the
        // smallest 14-decimal step.
        if (shown.signum() == 0) {
            shown = BigDecimal.ONE.movePointLeft(MAX_DECIMALS);
        }
        return shown.toPlainString() + "%";
    }
}
