package io.github.branelia.lantea.core.shield;

/**
 * What the shield costs to keep up.
 */
public final class ShieldPower {

    /** What the shield costs for one tick. */
    public static final long PER_TICK = 512;

    /**
     * Only holds the constant; never instantiated.
     */
    private ShieldPower() {}
}
