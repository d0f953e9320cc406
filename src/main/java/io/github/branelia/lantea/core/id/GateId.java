/*
 * Wraps a UUID as a gate's identity, rejecting null; random() draws a fresh one and toString gives
 * the bare UUID text.
 */
package io.github.branelia.lantea.core.id;

import java.util.Objects;
import java.util.UUID;

/** Stable identity of a gate. */
public record GateId(UUID value) {

    public GateId {
        Objects.requireNonNull(value, "value");
    }

    public static GateId random() {
        return new GateId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
