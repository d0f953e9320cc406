package io.github.branelia.lantea.core.arkhan;

import io.github.branelia.lantea.core.galaxy.GateHouse;

import java.util.ArrayList;
import java.util.List;

/**
 * The ruins as pure layout: what still stands of the wall, its way in, the
 * aisle, the stelae, the broken pieces, bushes and fallen stones.
 */
public final class RuinsLayout {

    private RuinsLayout() {}

    /**
     * A stela: its floor position, whether it still stands whole, and whether
     * it is the wide one.
     */
    public record Stela(int x, int z, boolean whole, boolean wide) {
        /** Height in blocks. */
        public int height() {
            return whole ? WHOLE_HEIGHT : BROKEN_HEIGHT;
        }
    }

    public record Cell(int x, int y, int z) {}

    /** Outer half-width and north/south reach of the wall line. */
    public static final int HALF_WIDTH = 9, NORTH = -14, SOUTH = 14;

    /** How far past the wall line the ground is levelled. */
    public static final int LEVEL_MARGIN = 2;

    public static final int WAY_IN_HALF_WIDTH = 2;
    public static final int WHOLE_HEIGHT = 5, BROKEN_HEIGHT = 3;

    /**
     * The order is the stela index that Chronicle uses. Index 7 at (3, 5) names the ship, and
     * index 8 is the wide one.
     */
    public static final List<Stela> STELAE = List.of(
            new Stela(-3, -8, true, false),
            new Stela(-4, -4, false, false),
            new Stela(-3, 0, true, false),
            new Stela(-4, 5, true, false),
            new Stela(3, -8, true, false),
            new Stela(4, -3, false, false),
            new Stela(3, 1, true, false),
            new Stela(3, 5, true, false),
            new Stela(0, 9, true, true));

    /** The footing around the ruins' origin. */
    public static final GateHouse FOOTING = new GateHouse(0, 0, 0, 14, 2);

    /** Broken pieces lying beside the aisle. */
    public static final List<Cell> PIECES =
            List.of(new Cell(-6, 1, -4), new Cell(-6, 1, -3), new Cell(-2, 1, -2),
                    new Cell(6, 1, -4), new Cell(6, 1, -3), new Cell(2, 1, -1));

    /** Where bushes grow. */
    public static final List<Cell> BUSHES =
            List.of(new Cell(7, 1, -6), new Cell(-7, 1, 3), new Cell(6, 1, 10), new Cell(-6, 1, -10));

    /**
     * This runs during class initialisation, and static fields initialise in textual order. STELAE
     * and PIECES must therefore stay declared above it, since it reads both.
     */
    public static final List<Cell> FALLEN = fallen();

    /** Perimeter ring of the wall line. */
    public static boolean onWallLine(int dx, int dz) {
        boolean inside = Math.abs(dx) <= HALF_WIDTH && dz >= NORTH && dz <= SOUTH;
        // The wall line is the perimeter of x -9 to 9 by z -14 to 14.
        return inside && (Math.abs(dx) == HALF_WIDTH || dz == NORTH || dz == SOUTH);
    }

    /** The gap in the north wall that serves as the way in. */
    public static boolean inWayIn(int dx, int dz) {
        // The gap is five blocks of the north side, x -2 to 2.
        return dz == NORTH && Math.abs(dx) <= WAY_IN_HALF_WIDTH;
    }

    /**
     * The standing height of the wall at a cell, 0 where it has fallen or
     * there is no wall. The profile is a fixed function of the position along
     * the perimeter.
     */
    public static int wall(int dx, int dz) {
        if (!onWallLine(dx, dz) || inWayIn(dx, dz)) return 0;
        int along = along(dx, dz);
        // This is a fixed wave over the perimeter distance. At along 0, the north-west corner, it
        // is 0.6 + 0.23 + 0.36 = 1.20, which doubles and rounds to 2.
        double height = 0.6 + 0.6 * Math.sin(along * 0.55 + 0.4)
                + 0.4 * Math.sin(along * 1.7 + 2.0);
        // The height ranges from -0.4 to 1.6 before doubling, so the clamp keeps heights 0 to 3.
        return Math.max(0, Math.min(3, (int) Math.round(2.0 * height)));
    }

    /** Distance walked around the wall line, one unit per block of perimeter. */
    private static int along(int dx, int dz) {
        // Counted clockwise from the north-west corner: north side 0 to 18, east 18 to 46, south
        // 46 to 64, west 64 to 92. Corners give the same value from either side, except the
        // north-west corner, which takes 0 from the north branch.
        int width = 2 * HALF_WIDTH, length = SOUTH - NORTH;
        if (dz == NORTH) {
            return dx + HALF_WIDTH;
        }
        if (dx == HALF_WIDTH) {
            return width + (dz - NORTH);
        }
        if (dz == SOUTH) {
            return width + length + (HALF_WIDTH - dx);
        }
        return 2 * width + length + (SOUTH - dz);
    }

    /** The aisle down the middle of the ruins. */
    public static boolean inAisle(int dx, int dz) {
        // Five wide, from z -13 to 12.
        return Math.abs(dx) <= 2 && dz > NORTH && dz < SOUTH - 1;
    }

    public static boolean paved(int dx, int dz, double roll) {
        return inAisle(dx, dz) && roll < 0.55;
    }

    /** The ground levelled around the ruins. */
    public static boolean levelled(int dx, int dz) {
        // Two blocks past the wall on every side: x -11 to 11, z -16 to 16.
        return Math.abs(dx) <= HALF_WIDTH + LEVEL_MARGIN
                && dz >= NORTH - LEVEL_MARGIN && dz <= SOUTH + LEVEL_MARGIN;
    }

    /** Whether a stela occupies this floor cell. */
    public static boolean stelaAt(int dx, int dz) {
        return STELAE.stream().anyMatch(stela -> stela.x() == dx && stela.z() == dz);
    }

    /**
     * Stones fallen from the gaps in the wall, kept clear of the wall line,
     * the aisle, the stelae, the pieces and each other.
     */
    private static List<Cell> fallen() {
        List<Cell> stones = new ArrayList<>();
        int[] steps = {-2, -1, 1, 2};
        for (int dz = NORTH; dz <= SOUTH; dz++) {
            for (int dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx++) {
                // Only fallen stretches of the wall, not the way in, can shed a stone, each with a
                // 60% chance.
                if (!onWallLine(dx, dz) || inWayIn(dx, dz) || wall(dx, dz) > 0
                        || SiteLayout.roll(dx, 11, dz) >= 0.60) {
                    continue;
                }
                // Offsets are never 0, so a stone never lands on its own gap. The remainder keeps
                // the index in range.
                int x = dx + steps[(int) (SiteLayout.roll(dx, 12, dz) * steps.length) % steps.length];
                int z = dz + steps[(int) (SiteLayout.roll(dx, 13, dz) * steps.length) % steps.length];
                // The |x| <= 2 test keeps the whole strip along the aisle clear, past its ends
                // too. A stone whose spot is taken is dropped, with no second try.
                boolean taken = onWallLine(x, z) || Math.abs(x) <= 2 || stelaAt(x, z)
                        || stones.contains(new Cell(x, 1, z));
                boolean beside = PIECES.stream().anyMatch(piece -> piece.x() == x && piece.z() == z);
                if (!taken && !beside) {
                    stones.add(new Cell(x, 1, z));
                }
            }
        }
        // Returned unmodifiable.
        return List.copyOf(stones);
    }

}
