/*
 * Splits a run of given start and length into repeating dash-plus-gap periods, and passes each
 * visible dash piece to the sink as start and end fractions of the run.
 */
package io.github.branelia.lantea.core.brotherhood;

public final class MuralDashes {

    @FunctionalInterface
    public interface Sink {
        void dash(double startFraction, double endFraction);
    }

    private MuralDashes() {}

    public static void over(double start, double length, double dash, double gap, Sink sink) {
        double period = dash + gap;
        // The negated comparisons also turn away NaN.
        if (!(length > 0.0) || !Double.isFinite(length)
                || !(start >= 0.0) || !Double.isFinite(start)
                || !(dash > 0.0) || !(gap >= 0.0) || !Double.isFinite(period)) {
            return;
        }
        double end = start + length;
        if (!Double.isFinite(end)) {
            return;
        }
        // For example, start 5, length 10, dash 3 and gap 2 give fractions 0–0.3 and 0.5–0.8.
        for (long k = (long) Math.floor(start / period); k * period < end; k++) {
            double from = Math.max(start, k * period);
            double to = Math.min(end, k * period + dash);
            if (to > from) {
                sink.dash((from - start) / length, (to - start) / length);
            }
        }
    }
}
