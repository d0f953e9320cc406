package io.github.branelia.lantea.core.transit;

/** Whether and which way a body crossed a horizon across one tick. */
public enum CrossingDirection {
    /**
     * This is also the result on a body's first tick, when there is no previous footprint.
     */
    NONE,

    /** From the front side of the plane to the back side. */
    FRONT_TO_BACK,

    /** From the back side of the plane to the front side. */
    BACK_TO_FRONT
}
