package io.github.branelia.lantea.core.dial;

import java.util.Locale;

/** Why an opening attempt cannot continue. */
public enum DialFailure {
    SOURCE_BUSY,

    STRUCTURE_INCOMPLETE,

    UNKNOWN_ADDRESS,

    OTHER_GALAXY,

    SELF_DIAL,

    BANNED,

    DESTINATION_BUSY,

    DESTINATION_UNAVAILABLE,

    DESTINATION_LOST,

    DESTINATION_OBSTRUCTED,

    TOO_MANY_CONNECTIONS,

    INSUFFICIENT_POWER,

    NEEDS_ZERO_POINT_MODULE,

    OVERVOLTAGE,

    INCOMING_WORMHOLE;

    /**
     * The key is built once per constant from its name, so renaming a constant changes its key.
     * For example, BANNED reads lantea.dial.failure.banned.
     */
    private final String translationKey = "lantea.dial.failure." + name().toLowerCase(Locale.ROOT);

    /** The translation key shown for this failure. */
    public String translationKey() {
        return translationKey;
    }
}
