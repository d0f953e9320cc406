/*
 * Holds one Rhythm built from fixed constants, with SPREAD among its arguments; offset passes a
 * seed straight to that Rhythm.
 */
package io.github.branelia.lantea.core.athos;

import io.github.branelia.lantea.core.people.Rhythm;

/**
 * Суточный ритм жителей Афоса.
 */
public final class AthosDay {

    public static final int SPREAD = 600;

    public static final Rhythm RHYTHM = new Rhythm(
            24000,
            0.02, 0.06, 0.22, 0.3, 0.45, 0.56,
            SPREAD, 2400, 400
    );

    private AthosDay() {
    }

    public static int offset(long seed) {
        return RHYTHM.offset(seed);
    }
}
