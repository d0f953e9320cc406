package io.github.branelia.lantea.core.energy;

import java.util.Objects;

/** Why a powered piece of the gate is not on, and for a distant hub, how far away it is. */
public record PowerLack(Kind kind, int metres) {

    /** Stored and sent by ordinal, so the order of the constants matters. */
    public enum Kind {
        NONE, NO_GATE, HUB_EMPTY, HUB_FAR;

        // Cached so Kind.of does not copy the values array on every call.
        private static final Kind[] VALUES = values();

        /** The kind for an ordinal; anything out of range reads as NONE. */
        public static Kind of(int ordinal) {
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
        }
    }

    public static final PowerLack NONE = new PowerLack(Kind.NONE, 0);
    public static final PowerLack NO_GATE = new PowerLack(Kind.NO_GATE, 0);

    public PowerLack {
        Objects.requireNonNull(kind, "kind");
        // A negative distance is stored as 0, so metres is never negative.
        metres = Math.max(0, metres);
    }

    /** Why this piece is dark. NONE when it is powered or there is no hub ({@code hubDistance}
     *  is NaN); HUB_FAR, with the distance rounded up, when the hub is beyond {@code reach};
     *  otherwise HUB_EMPTY if the hub is empty, else NONE. */
    public static PowerLack of(boolean powered, double hubDistance, boolean hubEmpty, int reach) {
        // NaN is checked first because NaN > reach is false and would otherwise fall through to
        // HUB_EMPTY.
        if (powered || Double.isNaN(hubDistance)) return NONE;
        // A hub exactly at reach is not far. The distance is rounded up, so 12.1 reads as 13; the
        // int cast caps a huge or infinite distance at Integer.MAX_VALUE.
        if (hubDistance > reach) return new PowerLack(Kind.HUB_FAR, (int) Math.ceil(hubDistance));
        return hubEmpty ? new PowerLack(Kind.HUB_EMPTY, 0) : NONE;
    }
}
