package io.github.branelia.lantea.core.hub;

import io.github.branelia.lantea.core.energy.FeedKind;

import java.util.Objects;

/**
 * What the hub shows about one generator: the thing it feeds, how far away it is in metres,
 * and whether it is powering and drawing.
 */
public record HubSight(Thing thing, int metres, boolean powering, boolean drawing) {

    public static final int DRAWING_TICKS = 40;

    public static final int MOST = 12;

    /** The kinds of machine a generator can feed. */
    public enum Thing {
        STARGATE,
        DHD,
        JUMPER_PAD,
        JUMPER_PAD_SLIM;

        /** Cached values; an out-of-range ordinal reads as {@code STARGATE}. */
        private static final Thing[] VALUES = values();

        public static Thing of(int ordinal) {
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : STARGATE;
        }
    }

    public HubSight {
        Objects.requireNonNull(thing, "thing");
        // A null thing throws, and a negative distance reads as zero metres.
        metres = Math.max(0, metres);
    }

    /**
     * Whether the generator counts as powering: it is drawing, or it holds stored energy,
     * the hub pays for it and it is the first in line.
     */
    public static boolean powering(boolean drawing, long stored, FeedKind pays, boolean first) {
        // && binds before ||, so drawing alone is enough. Stored energy counts only when the hub
        // pays and this generator is first.
        return drawing || stored > 0 && pays == FeedKind.HUB && first;
    }
}
