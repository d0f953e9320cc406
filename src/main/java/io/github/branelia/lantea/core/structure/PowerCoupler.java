package io.github.branelia.lantea.core.structure;

import java.util.Set;

/** The ring cells that serve as power coupler modules. */
public final class PowerCoupler {

    /**
     * These are four of the six RING cells; the two ring cells in row 6 are not modules.
     */
    public static final Set<StargateStructureOffset> MODULES = Set.of(
            new StargateStructureOffset(-3, 3),
            new StargateStructureOffset(3, 3),
            new StargateStructureOffset(-2, 1),
            new StargateStructureOffset(2, 1));

    private PowerCoupler() {
    }
}
