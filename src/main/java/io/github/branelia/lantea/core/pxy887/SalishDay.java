package io.github.branelia.lantea.core.pxy887;

import io.github.branelia.lantea.core.people.Rhythm;

/**
 * The isle's daily rhythm, as numbers.
 */
public final class SalishDay {
    private SalishDay() {}

    /**
     * This value is also passed into RHYTHM below, so the public value and the rhythm always
     * agree.
     */
    public static final int SPREAD = 600;

    /** The one rhythm the isle's people keep. */
    public static final Rhythm RHYTHM =
        new Rhythm(24000, 0.02, 0.06, 0.22, 0.30, 0.45, 0.56, SPREAD, 2400, 400);

    public static int offset(final long seed) {
        return RHYTHM.offset(seed);
    }
}
