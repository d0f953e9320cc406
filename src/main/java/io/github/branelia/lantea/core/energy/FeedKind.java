package io.github.branelia.lantea.core.energy;

/** What feeds an energy draw. */
public enum FeedKind {
    ASLEEP,
    NONE,
    CRYSTAL,
    HUB,
    CHAIR,
    MODULE,
    CABLES,
    FREE,
    NODES,
    CAPACITOR;

    private static final FeedKind[] VALUES = values();

    /** The kind for an ordinal; out-of-range values read as {@link #NONE}. */
    public static FeedKind of(int ordinal) {
        // Decoding goes by ordinal, so reordering constants changes what a given number reads as.
        // Anything out of range falls back to NONE.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
    }

    /** Whether this feed comes from modules: a hub, a chair or a module. */
    public boolean modules() {
        return this == HUB || this == CHAIR || this == MODULE;
    }
}
