package io.github.branelia.lantea.core.connection;

import java.util.Locale;

/**
 * Why a connection ended.
 */
public enum CloseReason {
    REQUESTED,
    ABORTED,
    TIMED_OUT,
    MAX_DURATION,
    TRAVELLERS_THROUGH,
    ENDPOINT_LOST,
    ENDPOINT_DESTROYED,
    STRUCTURE_INCOMPLETE,
    FAULT,
    EXIT_OBSTRUCTED,
    POWER_LOST,
    BANNED,
    SERVER_STOPPING;

    /**
     * Built from the lower-cased constant name, so TIMED_OUT gives
     * "lantea.connection.closed.timed_out". Renaming a constant changes its key.
     */
    private final String translationKey = "lantea.connection.closed." + name().toLowerCase(Locale.ROOT);

    /** The translation key of what a player reads in a status message. */
    public String translationKey() {
        return translationKey;
    }
}
