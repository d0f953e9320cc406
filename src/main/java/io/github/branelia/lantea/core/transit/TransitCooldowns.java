package io.github.branelia.lantea.core.transit;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Per-entity re-entry cooldowns.
 *
 * <p>Entries expire when their cooldown does; {@link #prune} drops the
 * expired ones so the map does not grow without bound.</p>
 */
public final class TransitCooldowns {

    private final Map<UUID, Long> until = new HashMap<>();

    /** Whether this entity is still cooling down. */
    public boolean active(UUID traveller, long now) {
        Long end = until.get(Objects.requireNonNull(traveller, "traveller"));
        // A cooldown ends exactly at its end tick: when now equals the end, it is no longer
        // active.
        return end != null && now < end;
    }

    /** Start or renew this entity's cooldown; a non-positive duration leaves it as it is. */
    public void start(UUID traveller, long now, int durationTicks) {
        Objects.requireNonNull(traveller, "traveller");
        if (durationTicks > 0) {
            // A renewal replaces the old end, even if the old end lay further ahead.
            until.put(traveller, now + durationTicks);
        }
    }

    /** Drop the entries that have expired. */
    public void prune(long now) {
        // Uses the same boundary as active, so only entries that active already reports as over
        // are dropped.
        until.values().removeIf(end -> now >= end);
    }

    /** How many entities still hold an entry. */
    public int size() {
        return until.size();
    }
}
