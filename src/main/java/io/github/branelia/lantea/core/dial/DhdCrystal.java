package io.github.branelia.lantea.core.dial;

/**
 * The crystals a DHD can hold. The master drives the DHD; the auxiliary crystals
 * add range, memory, stabilisation, hold and security, up to four; a power crystal and
 * a shield crystal go in their own slots.
 */
public enum DhdCrystal {
    /**
     * The flag is what fitsAuxiliary checks, so only these five roles ever fit an auxiliary slot.
     * MASTER, POWER and SHIELD never do.
     */
    MASTER(false),

    RANGE(true),
    MEMORY(true),
    STABILIZER(true),
    HOLD(true),
    SECURITY(true),

    POWER(false),
    SHIELD(false);

    private final boolean auxiliary;

    DhdCrystal(boolean auxiliary) {
        this.auxiliary = auxiliary;
    }

    /** Whether this crystal counts against a DHD's four auxiliary slots. */
    public boolean auxiliary() {
        return auxiliary;
    }
}
