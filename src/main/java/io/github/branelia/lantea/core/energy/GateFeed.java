package io.github.branelia.lantea.core.energy;

import java.util.Objects;

/**
 * What is feeding a gate this tick.
 *
 * @param kind     what is feeding the gate
 * @param stored   energy behind this feed
 * @param capacity how much the feed can hold; zero when unknown
 */
public record GateFeed(FeedKind kind, long stored, long capacity) {

    /** An asleep feed. */
    public static final GateFeed ASLEEP = new GateFeed(FeedKind.ASLEEP, 0, 0);

    /** No feed. */
    public static final GateFeed NONE = new GateFeed(FeedKind.NONE, 0, 0);

    /** Free energy, which counts as powered without anything stored. */
    public static final GateFeed FREE = new GateFeed(FeedKind.FREE, 0, 0);

    public GateFeed {
        Objects.requireNonNull(kind, "kind");
    }

    /** True for free energy, cables, or any feed with energy stored. */
    public boolean powered() {
        // Free and cable feeds count as powered with nothing stored; capacity is never consulted.
        return kind == FeedKind.FREE || kind == FeedKind.CABLES || stored > 0;
    }
}
