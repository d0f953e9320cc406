package io.github.branelia.lantea.core.id;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public enum DialHint {
    NONE,
    /** The last symbol is the gate's own point of origin; only the first six are hinted. */
    FIRST_SIX,
    /** All seven symbols are hinted. */
    ALL_SEVEN;

    /**
     * Anything but exactly seven symbols, or no known origin, gives NONE.
     */
    public static DialHint of(List<Integer> symbols, OptionalInt own) {
        Objects.requireNonNull(symbols, "symbols");
        Objects.requireNonNull(own, "own");
        if (symbols.size() != GateAddress.TO_GALAXY || own.isEmpty()) return NONE;
        // The Integer is unboxed against an int, so values are compared; a null seventh element
        // throws.
        return symbols.get(6) == own.getAsInt() ? FIRST_SIX : ALL_SEVEN;
    }

    /** Whether the button at {@code index} should be marked out of action. */
    public boolean leftOff(int index) {
        // Index 6 is the seventh button, counted from 0.
        return this == FIRST_SIX && index == 6;
    }
}
