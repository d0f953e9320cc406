/*
 * Collects one validation's mismatches into an unmodifiable copy; the gate is assembled only when
 * none were found.
 */
package io.github.branelia.lantea.core.structure;

import java.util.List;

public record StargateStructureValidation(List<StargateStructureMismatch> mismatches) {

    public StargateStructureValidation {
        mismatches = List.copyOf(mismatches);
    }

    public boolean assembled() {
        return mismatches.isEmpty();
    }
}
