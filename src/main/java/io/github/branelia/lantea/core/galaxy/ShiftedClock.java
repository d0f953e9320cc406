package io.github.branelia.lantea.core.galaxy;

/**
 * A clock that carries a shift applied to its day time.
 */
public interface ShiftedClock {

    /** The current day shift. */
    long lantea$dayShift();

    /** Sets the day shift. */
    void lantea$setDayShift(long dayShift);
}
