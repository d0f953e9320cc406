package io.github.branelia.lantea.core.nox;

import io.github.branelia.lantea.core.galaxy.GateHouse;

import java.util.List;

/**
 * The gate clearing's shape, relative to the gate base: x across, y up, z
 * along. Pure - only the shape of what is written, not the writing.
 */
public final class ClearingLayout {

    /** The reach of the stone pavement. */
    public static final int STONE_RADIUS = 6;

    /** The reach of the open clearing. */
    public static final int OPEN_RADIUS = 10;

    /** The headroom that is kept clear. */
    public static final int OPEN_HEIGHT = 16;

    /** One block of the clearing, relative to the gate base. */
    public record Cell(int x, int y, int z) {}

    /** The gate itself. */
    public static final Cell GATE = new Cell(0, 0, -3);

    /** The dial before the gate. */
    public static final Cell DHD = new Cell(3, 1, 5);

    /** The house around the gate. */
    public static final GateHouse HOUSE =
            new GateHouse(GATE.x(), GATE.y(), GATE.z(), OPEN_RADIUS, 2);

    /** Fallen stones lying in the open ring, clear of the gate and the dial. */
    public static final List<Cell> FALLEN = List.of(
            new Cell(-8, 1, -2), new Cell(-8, 1, -1), new Cell(-8, 1, 0),
            new Cell(-7, 1, 1), new Cell(7, 1, -5), new Cell(8, 1, 2),
            new Cell(-4, 1, 8), new Cell(6, 1, 6));

    /** What the clearing's floor is made of. */
    public enum Floor {
        STONE,
        MOSS,
        GRASS
    }

    /** The floor at a spot, chosen by its distance from the gate base and a roll. */
    public static Floor floor(int dx, int dz, double roll) {
        // Checked first, so these spots are stone whatever the roll.
        if (kept(dx, dz)) {
            return Floor.STONE;
        }
        double out = Math.sqrt(dx * dx + dz * dz);
        // Mostly stone close in, a mix at the pavement's edge, mostly grass beyond it.
        if (out <= STONE_RADIUS - 1.5) {
            return roll < 0.18 ? Floor.MOSS : Floor.STONE;
        }
        // Up to 6.5 blocks: below 0.35 grass, 0.35 to 0.5 moss, the rest stone.
        if (out <= STONE_RADIUS + 0.5) {
            return roll < 0.35 ? Floor.GRASS : roll < 0.5 ? Floor.MOSS : Floor.STONE;
        }
        return roll < 0.04 ? Floor.STONE : Floor.GRASS;
    }

    /** The floor that is always stone - under the gate, before it, and round the dial. */
    public static boolean kept(int dx, int dz) {
        // Gate strip: x from -4 to 4, z from -4 to -2.
        boolean underGate = Math.abs(dx - GATE.x()) <= 4
                && dz >= GATE.z() - 1 && dz <= GATE.z() + 1;
        // From the gate's front row up to the dial's row: x from -2 to 2, z from -2 to 5.
        boolean beforeGate = Math.abs(dx - GATE.x()) <= 2
                && dz > GATE.z() && dz <= DHD.z();
        // The 3 by 3 square centred on the dial.
        boolean roundDhd = Math.abs(dx - DHD.x()) <= 1 && Math.abs(dz - DHD.z()) <= 1;
        return underGate || beforeGate || roundDhd;
    }

    /** Whether a spot lies inside the open clearing. */
    public static boolean open(int dx, int dz) {
        // The extra 10 widens the circle slightly, to a squared radius of 110. A spot at (10, 3)
        // sums to 109 and is open.
        return dx * dx + dz * dz <= OPEN_RADIUS * OPEN_RADIUS + 10;
    }

    private ClearingLayout() {}
}
