package io.github.branelia.lantea.core.nox;

/**
 * A body fading away from the feet up, each part starting after the one
 * below it. Pure.
 */
public final class Veil {

    /** Ticks the fading takes. */
    public static final int TICKS = 24;

    /** The share of the fading each part takes to go. */
    static final double FADE = 0.42;

    private Veil() {}

    /** Where a thing stands in being shown. */
    public enum State {
        SHOWN,
        GOING,
        GONE,
        COMING;

        /** The state at an ordinal, or SHOWN when the ordinal is out of range. */
        public static State of(int ordinal) {
            // Any ordinal below 0 or above 3 reads as SHOWN.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : SHOWN;
        }
    }

    /** The parts of a body, in the order they fade, with the point each starts. */
    public enum Part {
        LEGS(0.00),
        BODY(0.22),
        ARMS(0.32),
        HEAD(0.46);

        private final double start;

        Part(double start) {
            this.start = start;
        }
    }

    /** One part's opacity at a given progress of the fading. */
    public static float alpha(Part part, double gone) {
        // Each part fades over 0.42 of the progress from its start. Legs go from 0 to 0.42 and the
        // head from 0.46 to 0.88, so all parts are gone before progress reaches 1.
        return (float) (1 - smooth(part.start, part.start + FADE, gone));
    }

    /** The shimmer over the fading: 0 at both ends, 1 in the middle. */
    public static float shimmer(double gone) {
        // Scaling by 1.15 makes the shimmer peak near progress 0.43 and reach 0 near 0.87. It
        // stays at 0 after that.
        return (float) Math.sin(Math.PI * Math.min(1, Math.max(0, gone * 1.15)));
    }

    /** The progress of the fading after a number of ticks, from 0 to 1. */
    public static double progress(double ticks) {
        // 12 ticks give 0.5, and 24 or more give 1.
        return Math.min(1, Math.max(0, ticks / TICKS));
    }

    private static double smooth(double from, double to, double x) {
        double t = Math.min(1, Math.max(0, (x - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }
}
