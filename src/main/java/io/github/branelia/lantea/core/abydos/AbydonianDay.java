/*
 * Holds one fixed Rhythm for Abydonian people and forwards part-of-day, break and offset queries
 * straight to it, so all three static calls answer from the same schedule and parameters.
 */
package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.people.Part;
import io.github.branelia.lantea.core.people.Rhythm;

public final class AbydonianDay {

    public static final int SPREAD = 600;

    public static final Rhythm RHYTHM = new Rhythm(
            36_000, 0.02, 0.06, 0.20, 0.30, 0.45, 0.55,
            600, 2400, 400);

    private AbydonianDay() {
    }

    public static Part part(long dayTime, int offset) {
        return RHYTHM.part(dayTime, offset);
    }

    public static boolean onBreak(long gameTime, int offset) {
        return RHYTHM.onBreak(gameTime, offset);
    }

    public static int offset(long seed) {
        return RHYTHM.offset(seed);
    }
}
