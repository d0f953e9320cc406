/*
 * Records one cell whose part differs from the pattern; only offset and expected must be non-null.
 */
package io.github.branelia.lantea.core.structure;

import java.util.Objects;

public record StargateStructureMismatch(
        StargateStructureOffset offset,
        StargateStructurePart expected,
        StargateStructurePart actual) {

    public StargateStructureMismatch {
        Objects.requireNonNull(offset, "offset");
        Objects.requireNonNull(expected, "expected");
    }
}
