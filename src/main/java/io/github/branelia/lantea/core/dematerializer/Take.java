package io.github.branelia.lantea.core.dematerializer;

/**
 * Which kinds of entity a dematerializer takes.
 */
public final class Take {

    /** What kind of thing the beam is pointed at. */
    public enum Kind {
        /** A mob. */
        CREATURE,
        /** An item, in the world as one. */
        ITEM,
        /** A player. */
        PLAYER,
        /** A boss. */
        BOSS,
        /** Anything else. */
        OTHER;
    }

    private Take() {}

    /**
     * Should this entity be taken.
     *
     * <ul>
     *   <li>{@code CREATURE} - always.</li>
     *   <li>{@code ITEM} - never.</li>
     *   <li>{@code PLAYER} - only when players are allowed.</li>
     *   <li>{@code BOSS} - never.</li>
     *   <li>{@code OTHER} - never.</li>
     * </ul>
     */
    public static boolean takes(Kind kind, boolean playersAllowed) {
        // A switch expression over the enum has to name every constant, so a new Kind will not
        // compile until it gets a case here.
        return switch (kind) {
            case CREATURE -> true;
            case ITEM -> false;
            case PLAYER -> playersAllowed;
            case BOSS -> false;
            case OTHER -> false;
        };
    }
}
