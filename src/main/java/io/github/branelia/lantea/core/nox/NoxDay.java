package io.github.branelia.lantea.core.nox;

import io.github.branelia.lantea.core.people.Rhythm;

/**
 * The grove's day.
 */
public final class NoxDay {

    /**
     * Passed to the rhythm below as well as exposed on its own.
     */
    public static final int SPREAD = 300;

    /** The rhythm of the grove's people over its day. */
    public static final Rhythm RHYTHM = new Rhythm(
            24000,
            0.0, 0.03, 0.22,
            0.30,
            0.44,
            1.0,
            SPREAD, 2_400, 500);

    private NoxDay() {}
}
