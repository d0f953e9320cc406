package io.github.branelia.lantea.core.dial;

import java.util.Locale;

/** Whether a DHD has a dialable gate in range, and why not when it does not. */
public enum LinkStatus {
    /** No gate is within range. */
    NO_GATE_IN_RANGE,
    /** A gate is in range but not loaded. */
    GATE_NOT_LOADED,
    /** A gate is in range and loaded. */
    READY;

    /**
     * For example, READY gives lantea.dhd.link.ready; Locale.ROOT keeps the key stable across
     * locales.
     */
    private final String translationKey = "lantea.dhd.link." + name().toLowerCase(Locale.ROOT);

    public String translationKey() {
        return translationKey;
    }

    public boolean canDial() {
        return this == READY;
    }

    public static LinkStatus of(boolean gateNearby, boolean loaded) {
        // With no gate nearby, the loaded flag is ignored.
        if (!gateNearby) {
            return NO_GATE_IN_RANGE;
        }
        return loaded ? READY : GATE_NOT_LOADED;
    }
}
