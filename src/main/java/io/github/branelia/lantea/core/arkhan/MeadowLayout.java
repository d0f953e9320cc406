package io.github.branelia.lantea.core.arkhan;

import io.github.branelia.lantea.core.galaxy.GateHouse;

/**
 * The meadow gate as pure layout: a stone dais with a step, the dial home
 * device beyond it, and the weathering of the dais stones.
 */
public final class MeadowLayout {

    private MeadowLayout() {}

    public record Cell(int x, int y, int z) {}

    public enum Stone {
        SMOOTH,
        ROUGH,
        COBBLES,
        MOSSY
    }

    public static final int DAIS_HALF_WIDTH = 5;
    public static final int DAIS_HALF_DEPTH = 3;
    public static final int STEP_HALF_WIDTH = 2;
    public static final int OPEN_RADIUS = 33;
    public static final int OPEN_HEIGHT = 10;

    /** The gate, at the origin. */
    public static final Cell GATE = new Cell(0, 0, 0);

    /** The dial home device. */
    public static final Cell DHD = new Cell(5, 0, 10);

    /** The site reaches this far either side of the gate. */
    public static final int SITE_HALF_WIDTH = 48;

    /** And this far south. */
    public static final int SITE_SOUTH = 188;

    /** The area claimed around the gate. */
    public static final GateHouse HOUSE =
            new GateHouse(GATE.x(), GATE.y(), GATE.z(), SITE_HALF_WIDTH, 140);

    /** The footing around the gate. */
    public static final GateHouse FOOTING =
            new GateHouse(GATE.x(), GATE.y(), GATE.z(), 8, 4);

    /** Whether a cell is on the dais; its corners are cut. */
    public static boolean onDais(int dx, int dz) {
        // The dais is 11 by 7, with only the four corner cells cut.
        boolean within = Math.abs(dx) <= DAIS_HALF_WIDTH && Math.abs(dz) <= DAIS_HALF_DEPTH;
        boolean corner = Math.abs(dx) == DAIS_HALF_WIDTH && Math.abs(dz) == DAIS_HALF_DEPTH;
        return within && !corner;
    }

    public static boolean onStep(int dx, int dz) {
        // The step is a five-wide row just south of the dais, at dz 4.
        return Math.abs(dx) <= STEP_HALF_WIDTH && dz == DAIS_HALF_DEPTH + 1;
    }

    /** Whether a cell lies in the 3x3 under the dial home device. */
    public static boolean underDhd(int dx, int dz) {
        // Centred on the dial home device: dx 4 to 6, dz 9 to 11.
        return Math.abs(dx - DHD.x()) <= 1 && Math.abs(dz - DHD.z()) <= 1;
    }

    /** The middle of the dais, kept mostly smooth. */
    public static boolean kept(int dx, int dz) {
        // This covers dx -3 to 3 and dz -1 to 3, so it includes the middle of the south edge row.
        return Math.abs(dx) <= DAIS_HALF_WIDTH - 2 && dz >= -1 && dz <= DAIS_HALF_DEPTH;
    }

    /**
     * The weathering of one cell, given a 0-1 roll: the kept middle mostly
     * smooth, the edge worn the most.
     */
    public static Stone stone(int dx, int dz, double roll) {
        // Checked before the edge test, so the middle of the south edge stays mostly smooth rather
        // than worn.
        if (kept(dx, dz)) {
            return roll < 0.80 ? Stone.SMOOTH : Stone.ROUGH;
        }
        boolean edge = Math.abs(dx) == DAIS_HALF_WIDTH || Math.abs(dz) == DAIS_HALF_DEPTH;
        if (edge) {
            // Edge cells are never smooth: 25% rough, 40% cobbles, 35% mossy.
            return roll < 0.25 ? Stone.ROUGH : roll < 0.65 ? Stone.COBBLES : Stone.MOSSY;
        }
        // Elsewhere the split is 40% smooth, 35% rough, 15% cobbles, 10% mossy.
        return roll < 0.40 ? Stone.SMOOTH : roll < 0.75 ? Stone.ROUGH
                : roll < 0.90 ? Stone.COBBLES : Stone.MOSSY;
    }
}
