/*
 * Lays out a round rock island by horizontal offsets from its centre. It holds the gate and DHD
 * cells, the paving joining them, and a top that steps down twice towards the rim. drop and top
 * take a per-column roll in 0..1 to make the rim ragged, and top expects the value drop returned.
 */
package io.github.branelia.lantea.core.praclarush;

import io.github.branelia.lantea.core.galaxy.GateHouse;

public final class IslandLayout {
    public static final int LAVA_LEVEL = 0;
    public static final int ROCK_TOP = 60;

    public static final double TOP_RADIUS = 6.5;
    public static final double STEP_RADIUS = 8.5;
    public static final double EDGE_RADIUS = 10.0;

    public static final int OPEN_RADIUS = 11;
    public static final int OPEN_HEIGHT = 16;

    public static final Cell GATE = new Cell(2, 0, 0);
    public static final Cell DHD = new Cell(-4, 1, 3);

    public static final GateHouse HOUSE =
        new GateHouse(GATE.x(), GATE.y(), GATE.z(), OPEN_RADIUS, 2);

    private IslandLayout() {
    }

    public enum Top { PAVING, BASALT, BLACKSTONE, MAGMA }

    public record Cell(int x, int y, int z) {
    }

    public static int drop(int dx, int dz, double roll) {
        // The roll shifts the distance by up to 0.8 either way: offset (7, 0) gives 7 and drop 1
        // at roll 0.5, but 6.2 and drop 0 at roll 0.
        double distance = Math.sqrt(dx * dx + dz * dz) + (roll - 0.5) * 1.6;

        if (paved(dx, dz)) {
            return 0;
        }
        if (distance <= TOP_RADIUS) {
            return 0;
        }
        if (distance <= STEP_RADIUS) {
            return 1;
        }
        if (distance <= EDGE_RADIUS) {
            return 2;
        }
        return -1;
    }

    public static Top top(int dx, int dz, int drop, double roll) {
        if (paved(dx, dz)) {
            return Top.PAVING;
        }
        if (drop == 2) {
            return roll < 0.45 ? Top.MAGMA : Top.BASALT;
        }
        return roll < 0.25 ? Top.BLACKSTONE : Top.BASALT;
    }

    /**
     * Paving covers three X columns around the gate, reaching 4 either side in Z. It also covers a
     * path five wide from the DHD's X to the gate, and the 3 by 3 square round the DHD.
     */
    public static boolean paved(int dx, int dz) {
        boolean underGate =
            Math.abs(dz - GATE.z()) <= 4 && dx >= GATE.x() - 1 && dx <= GATE.x() + 1;
        boolean beforeGate =
            Math.abs(dz - GATE.z()) <= 2 && dx < GATE.x() && dx >= DHD.x();
        boolean roundDhd =
            Math.abs(dx - DHD.x()) <= 1 && Math.abs(dz - DHD.z()) <= 1;
        return underGate || beforeGate || roundDhd;
    }

    public static boolean open(int dx, int dz) {
        // squared radius reaching a little past OPEN_RADIUS
        return dx * dx + dz * dz <= 132;
    }
}
