package io.github.branelia.lantea.core.sudaria;

import io.github.branelia.lantea.core.people.Rhythm;

/**
 * The daily rhythm the dagan keep.
 */
public final class DaganDay {

    /**
     * Also passed into RHYTHM below, so the constant and the rhythm always agree on the spread.
     */
    public static final int SPREAD = 600;
    public static final Rhythm RHYTHM = new Rhythm(24000, 0.02, 0.06, 0.22, 0.30, 0.47, 0.58, SPREAD, 2400, 400);

    private DaganDay() {}

    /** The offset one dagan's day runs at, from its seed. */
    public static int offset(long seed) {
        return RHYTHM.offset(seed);
    }
}
