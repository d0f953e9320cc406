package io.github.branelia.lantea.core.energy;

import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateTimings;

import java.util.OptionalDouble;

/**
 * The fraction of a dial an opening attempt has completed.
 *
 * <p>Each chevron takes a fixed number of ticks known up front from the plan and the
 * timings, so progress is simple arithmetic over these ticks. Engagement is folded in
 * as one final step.
 */
public final class DialProgress {

    private DialProgress() {
    }

    /**
     * The progress of {@code phase} in {@code [0, 1]}, or empty when the attempt is not
     * in a phase with a meaningful fraction.
     */
    public static OptionalDouble of(GatePhase phase, long now, GateTimings timings, int establishTicks) {
        switch (phase) {
            case GatePhase.Encoding encoding -> {
                long lockLength = encoding.lockLength(timings.dhdLockTicks());
                double partial = encoding.chevronsLocked() < encoding.target()
                    ? fraction(lockLength - (encoding.nextLockAt() - now), lockLength) : 0;
                // Without a plan, seven chevrons are assumed.
                int chevrons = encoding.plan().map(DialPlan::chevrons).orElse(7);
                return steps(encoding.chevronsLocked() + partial, chevrons);
            }
            case GatePhase.Manual manual -> {
                // A pending manual chevron takes 12 ticks to lock.
                double partial = manual.pending() >= 0
                    ? fraction(12 - (manual.lockAt() - now), 12) : 0;
                // This is at least seven, and always one more than the symbols entered, so
                // entering symbols never reaches the engagement step.
                int chevrons = Math.max(7, manual.symbols().size() + 1);
                return steps(manual.symbols().size() + partial, chevrons);
            }
            // Each chevron spans symbolTicks + lockTicks. Example: 7 chevrons at 20 + 10 ticks,
            // with 2 locked and 10 ticks into the next symbol, gives (2 + 10/30) / 8 ≈ 0.29.
            case GatePhase.Dialing d -> {
                double partial = fraction(timings.symbolTicks() - (d.nextSymbolAt() - now),
                    timings.symbolTicks()) * timings.symbolTicks();
                return steps(d.chevronsLocked() + partial / (timings.symbolTicks() + timings.lockTicks()), d.plan().chevrons());
            }
            // Locking follows the symbol part, so all of symbolTicks counts as done.
            case GatePhase.Locking l -> {
                double done = fraction(timings.lockTicks() - (l.lockCompleteAt() - now), timings.lockTicks())
                    * timings.lockTicks();
                return steps(l.chevronsLocked() + (timings.symbolTicks() + done)
                    / (timings.symbolTicks() + timings.lockTicks()), l.plan().chevrons());
            }
            case GatePhase.Establishing establishing -> {
                // The start is recovered from the timeout; the final step then fills over
                // establishTicks.
                long start = establishing.timeoutAt() - timings.establishTimeoutTicks();
                int chevrons = establishing.plan().chevrons();
                return steps(chevrons + fraction(now - start, establishTicks), chevrons);
            }
            case null, default -> {
                return OptionalDouble.empty();
            }
        }
    }

    /** Out of {@code chevrons + 1} steps: the chevrons already visited, plus the engagement step so far. */
    private static OptionalDouble steps(double done, int chevrons) {
        // Clamping keeps overshoot past the last step, or a time before a start, within [0, 1].
        return OptionalDouble.of(Math.max(0, Math.min(1, done / (chevrons + 1))));
    }

    /** {@code done / whole} clamped to {@code [0, 1]}, reading a zero span as complete. */
    private static double fraction(double done, double whole) {
        if (whole <= 0) {
            return 1;
        }
        return Math.max(0, Math.min(1, done / whole));
    }
}
