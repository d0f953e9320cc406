package io.github.branelia.lantea.core.athos;

import io.github.branelia.lantea.core.galaxy.GateHouse;

/**
 * Pure plan for the Gate Field: the Gate's and the dial device's cells,
 * the open-disc rule, the floor wear and where trees may stand.
 */
public final class FieldLayout {

    private FieldLayout() {}

    /** Radius of the field. */
    public static final int RADIUS = 24;

    /** Vertical reach of the open disc. */
    public static final int OPEN_HEIGHT = 24;

    /** Trees begin this far from the middle, past the open edge. */
    public static final int TREES_FROM_MIDDLE = RADIUS + 8;

    public record Cell(int x, int y, int z) {}

    /** The Gate's cell, relative to the field's middle. */
    public static final Cell GATE = new Cell(-16, 0, 0);
    /** The dial device's cell, relative to the field's middle. */
    public static final Cell DHD = new Cell(-8, 1, 5);

    /** The gate house around the Gate. */
    public static final GateHouse HOUSE =
            new GateHouse(
                    GATE.x(), GATE.y(), GATE.z(), RADIUS, 2);

    public static boolean open(int dx, int dz) {
        // 600 lies between 24² and 25²; e.g. (24, 4) gives 592 and is open, (24, 5) gives 601 and
        // is not.
        return dx * dx + dz * dz <= 600;
    }

    public enum Floor { GRASS, COARSE_DIRT, GRAVEL }

    /**
     * Worn ground in front of the Gate and around the dial device, sparse
     * wear everywhere else.
     */
    public static Floor floor(int dx, int dz, double roll) {
        // A strip 7 wide, from one block behind the Gate to 14 blocks in front of it toward +x.
        boolean beforeGate = Math.abs(dz - GATE.z()) <= 3 && dx >= GATE.x() - 1 && dx <= GATE.x() + 14;
        // A 5 by 5 square centred on the dial device.
        boolean roundDevice = Math.abs(dx - DHD.x()) <= 2 && Math.abs(dz - DHD.z()) <= 2;
        if (beforeGate || roundDevice) {
            // For roll in [0, 1): 55% coarse dirt, 25% gravel, 20% grass.
            return roll < 0.55 ? Floor.COARSE_DIRT : roll < 0.80 ? Floor.GRAVEL : Floor.GRASS;
        }
        // Elsewhere 12% coarse dirt, 3% gravel, 85% grass.
        return roll < 0.12 ? Floor.COARSE_DIRT : roll < 0.15 ? Floor.GRAVEL : Floor.GRASS;
    }

    /** Trees stand at least {@link #TREES_FROM_MIDDLE} blocks from the middle. */
    public static boolean treeMayStand(long dx, long dz) {
        // Squared in long so large offsets cannot overflow; 32 squared is 1024.
        return dx * dx + dz * dz >= (long) TREES_FROM_MIDDLE * TREES_FROM_MIDDLE;
    }
}
