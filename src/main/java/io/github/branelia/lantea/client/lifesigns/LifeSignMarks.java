package io.github.branelia.lantea.client.lifesigns;

import io.github.branelia.lantea.core.lifesigns.LifeSigns;

/**
 * What each kind looks like on the device: its mark's shape, tint and size.
 */
public final class LifeSignMarks {

    /** The player's own reticle colour. */
    public static final int YOU = 0xFFE6EEF2;

    private LifeSignMarks() {}

    /** ARGB tint per kind. */
    public static int colour(LifeSigns.Kind kind) {
        // There is no default branch, so a new Kind fails to compile here until it has a colour.
        return switch (kind) {
            case PLAYER -> 0xFFD8ECF4;
            case PEOPLE -> 0xFFA6CFAE;
            case ANIMAL -> 0xFF86AAC4;
            case HOSTILE -> 0xFFC9675D;
        };
    }

    /** Whether the kind reads as a square, for the live panel. */
    public static boolean square(LifeSigns.Kind kind) {
        return kind == LifeSigns.Kind.HOSTILE;
    }

    /** Size fraction of the full mark. */
    public static float size(LifeSigns.Kind kind) {
        // Animals are drawn at three quarters size, a half-width of 0.0075 × 0.75 = 0.005625 on
        // the panel.
        return kind == LifeSigns.Kind.ANIMAL ? 0.75f : 1;
    }
}
