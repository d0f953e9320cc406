package io.github.branelia.lantea.core.transit;

import io.github.branelia.lantea.core.connection.ConnectionRole;

import java.util.Objects;

/**
 * The single source of transit decisions: only a FRONT_TO_BACK crossing of an outgoing gate
 * teleports, any other crossing kills.
 */
public enum TransitAction {
    NONE,
    TELEPORT,
    KILL;

    public static TransitAction forCrossing(ConnectionRole role, CrossingDirection direction) {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(direction, "direction");
        // No crossing means no action, whatever the role.
        if (direction == CrossingDirection.NONE) {
            return NONE;
        }
        if (role == ConnectionRole.OUTGOING) {
            return direction == CrossingDirection.FRONT_TO_BACK ? TELEPORT : KILL;
        }
        // Every crossing of a gate that is not outgoing kills, in either direction.
        return KILL;
    }
}
