package io.github.branelia.lantea.core.iris;

import java.util.Locale;

public enum IrisState {
    /** No iris fitted. */
    NONE,
    OPEN,
    CLOSING,
    CLOSED,
    OPENING;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether the shutter is closing or opening. */
    public boolean moving() {
        return this == CLOSING || this == OPENING;
    }

    /**
     * The state shown for an iris.
     *
     * @param shut   whether the shutter is set to shut
     * @param shown  how shut it currently is, 0 open, 1 closed
     */
    public static IrisState of(boolean fitted, boolean shut, double shown) {
        if (!fitted) return NONE;
        // The comparisons are exact: shut() returns exactly 1.0 or 0.0 once ticks reach TICKS, and
        // anything short still counts as moving.
        if (shut) return shown >= 1.0D ? CLOSED : CLOSING;
        return shown <= 0.0D ? OPEN : OPENING;
    }
}
