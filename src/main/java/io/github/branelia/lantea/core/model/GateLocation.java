package io.github.branelia.lantea.core.model;

import java.util.Objects;

/**
 * Where a gate stands: the id of its dimension (such as {@code minecraft:overworld}) and the
 * block it occupies. Two locations are equal when all four parts are.
 */
public record GateLocation(String dimension, int x, int y, int z) {

    public GateLocation {
        Objects.requireNonNull(dimension, "dimension");
    }
}
