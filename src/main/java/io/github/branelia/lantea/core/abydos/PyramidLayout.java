package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.galaxy.GateHouse;

import java.util.HashMap;
import java.util.Map;

/**
 * The Abydos pyramid as pure layout: a stepped sandstone pyramid with a hall
 * for the gate, a corridor out through one face and a room holding the
 * cartouche. Every value is in blocks, relative to the centre of the base.
 */
public final class PyramidLayout {

    private PyramidLayout() {}

    public record Cell(int x, int y, int z) {}

    public enum Kind {
        SANDSTONE,
        SMOOTH_SANDSTONE,
        CUT_SANDSTONE,
        CHISELED_SANDSTONE,
        SANDSTONE_SLAB,
        STAIRS,
        ORANGE_TERRACOTTA,
        BLUE_TERRACOTTA,
        GOLD_BLOCK,
        BRAZIER,
        CARTOUCHE,
        AIR
    }

    /** Height of the top course. */
    public static final int STEPS = 19;

    /** Half the width of the base. */
    public static final int HALF_BASE = 22;

    /** The hall's half width, its north and south ends and its inner height. */
    public static final int HALL_HALF_WIDTH = 6;
    public static final int HALL_NORTH = -9;
    public static final int HALL_SOUTH = 7;
    public static final int HALL_HEIGHT = 10;

    private final Map<Cell, Kind> blocks = new HashMap<>();

    /** Where the gate stands in the hall. */
    public static final Cell GATE = new Cell(0, 0, -7);

    /** The dial home device. */
    public static final Cell DHD = new Cell(3, 1, 1);

    /** The area claimed around the gate. */
    public static final GateHouse HOUSE = new GateHouse(GATE.x(), GATE.y(), GATE.z(), HALF_BASE, 24);

    /** How far the kawoosh reaches out of the gate. */
    public static final int KAWOOSH_REACH = 5;

    private static final int CORRIDOR_HALF_WIDTH = 1, CORRIDOR_HEIGHT = 5;

    /** The cartouche room: its x and z extent and the wall holding the cartouche. */
    public static final int CARTOUCHE_WEST = 9, CARTOUCHE_EAST = 15;
    public static final int CARTOUCHE_NORTH = -4, CARTOUCHE_SOUTH = 2;
    public static final int CARTOUCHE_WALL = 16;
    public static final int CARTOUCHE_COLUMNS = 5, CARTOUCHE_ROWS = 3;
    /** The bottom row of the cartouche is two blocks up. */
    public static final int CARTOUCHE_BOTTOM = 2;

    public static final Cell MAP_FRAME = new Cell(12, CARTOUCHE_BOTTOM, CARTOUCHE_NORTH);

    /** The z positions of the column pairs along the hall. */
    private static final int[] PILLARS_Z = {-5, -1, 3};

    public static PyramidLayout build() {
        PyramidLayout layout = new PyramidLayout();
        // The order matters: each later pass overwrites cells put by earlier ones, so the hall,
        // corridor and room carve their air out of the solid courses. The braziers go in last so
        // no carving removes them.
        layout.steps();
        layout.hall();
        layout.corridor();
        layout.cartoucheRoom();
        layout.lights();
        return layout;
    }

    public Map<Cell, Kind> blocks() {
        // This is the live map, not a copy, so changes made through it change the layout.
        return blocks;
    }

    /** Half of the square course at a given height. */
    public static int halfWidthAt(int y) {
        // Each course steps in by one block: 22 at the base and 3 at the top course of 19, so the
        // top is 7 by 7. Negative heights keep the base width.
        return HALF_BASE - Math.max(0, y);
    }

    public static int top() {
        return STEPS;
    }

    /** Whether a cell lies in the space kept clear in front of the gate. */
    public static boolean keptForTheGate(Cell cell) {
        // The kept box is 7 blocks wide across the gate and runs from one to six above its base.
        // It reaches from the gate's own z to 5 blocks in front of it, so z -7 to -2.
        return Math.abs(cell.x() - GATE.x()) <= 3
                && cell.y() > GATE.y() && cell.y() <= GATE.y() + 6
                && cell.z() >= GATE.z() && cell.z() <= GATE.z() + KAWOOSH_REACH;
    }

    private void steps() {
        int top = top();
        for (int y = 0; y <= top; y++) {
            int half = halfWidthAt(y);
            for (int x = -half; x <= half; x++) {
                for (int z = -half; z <= half; z++) {
                    // The outermost ring of each course is cut sandstone, and that ring is what
                    // shows as the steps.
                    boolean rim = Math.abs(x) == half || Math.abs(z) == half;
                    Kind kind = rim ? Kind.CUT_SANDSTONE : Kind.SANDSTONE;
                    if (y == top) {
                        // The top course is smooth, with the 3x3 at its centre in gold.
                        kind = Math.abs(x) <= 1 && Math.abs(z) <= 1 ? Kind.GOLD_BLOCK : Kind.SMOOTH_SANDSTONE;
                    }
                    blocks.put(new Cell(x, y, z), kind);
                }
            }
        }
    }

    /**
     * The hall holding the gate: a hollow inside the pyramid with a
     * terracotta band on its walls and rows of columns along both sides.
     */
    private void hall() {
        int half = HALL_HALF_WIDTH, wall = HALL_SOUTH;
        // floor, and the air above it
        for (int x = -half; x <= half; x++) {
            // The hollow spans x -6 to 6 and z -9 to 7, with a cut strip three wide down the
            // middle of the floor.
            for (int z = HALL_NORTH; z <= wall; z++) {
                blocks.put(new Cell(x, 0, z), Math.abs(x) <= 2 ? Kind.CUT_SANDSTONE
                        : Kind.SMOOTH_SANDSTONE);
                for (int y = 1; y <= HALL_HEIGHT; y++) {
                    blocks.put(new Cell(x, y, z), Kind.AIR);
                }
            }
        }
        // alternating terracotta band along the side walls
        for (int z = HALL_NORTH - 1; z <= wall + 1; z++) {
            for (int side = -1; side <= 1; side += 2) {
                // The band sits one block outside the hollow, at x 7 and -7 and height 5, and runs
                // one past each end. Java's remainder gives -1 for odd negative z, so the test
                // still alternates.
                blocks.put(new Cell(side * (half + 1), HALL_HEIGHT - 5, z),
                        z % 2 == 0 ? Kind.BLUE_TERRACOTTA : Kind.ORANGE_TERRACOTTA);
            }
        }
        // and along the north wall
        for (int x = -half; x <= half; x++) {
            blocks.put(new Cell(x, HALL_HEIGHT - 5, HALL_NORTH - 1),
                    x % 2 == 0 ? Kind.BLUE_TERRACOTTA : Kind.ORANGE_TERRACOTTA);
        }
        // the columns: cut shaft with a chiselled base and capital
        for (int z : PILLARS_Z) {
            for (int side = -1; side <= 1; side += 2) {
                for (int y = 1; y <= HALL_HEIGHT; y++) {
                    // The columns stand at x 6 and -6, in the outermost air row of the hall, from
                    // floor to ceiling.
                    blocks.put(new Cell(side * 6, y, z), y == 1 || y == HALL_HEIGHT ? Kind.CHISELED_SANDSTONE
                            : Kind.CUT_SANDSTONE);
                }
            }
        }
        // a chiselled row in the floor under the gate
        for (int x = -3; x <= 3; x++) {
            // This overwrites the floor just put, at the gate's z.
            blocks.put(new Cell(x, 0, GATE.z()), Kind.CHISELED_SANDSTONE);
        }
    }

    /**
     * The corridor from the hall's south end out through the face of the
     * pyramid: walled where it leaves the steps, hollowed down its middle,
     * with a doorway frame at its mouth.
     */
    private void corridor() {
        // walls wherever the steps don't already stand
        for (int z = HALL_SOUTH + 1; z <= HALF_BASE; z++) {
            for (int x = -3; x <= 3; x++) {
                for (int y = 0; y <= 7; y++) {
                    Cell cell = new Cell(x, y, z);
                    // Only cells the steps left empty get a wall, so the courses keep their own
                    // stone where the corridor passes through them. At this height the courses
                    // cover the corridor only up to z 15.
                    if (!blocks.containsKey(cell)) {
                        blocks.put(cell, y == 7 ? Kind.SMOOTH_SANDSTONE : Kind.CUT_SANDSTONE);
                    }
                }
            }
        }
        // the passage itself
        for (int z = HALL_SOUTH + 1; z <= HALF_BASE; z++) {
            for (int x = -CORRIDOR_HALF_WIDTH; x <= CORRIDOR_HALF_WIDTH; x++) {
                // The passage is three wide and five high. It runs from z 8, just past the hall,
                // to the base edge at 22, and cuts through whatever the walls or steps put there.
                blocks.put(new Cell(x, 0, z), Kind.CUT_SANDSTONE);
                for (int y = 1; y <= CORRIDOR_HEIGHT; y++) {
                    blocks.put(new Cell(x, y, z), Kind.AIR);
                }
            }
        }
        // the doorway: two posts and a chiselled lintel just outside the face
        int threshold = HALF_BASE + 1;
        // The frame stands at z 23, one past the base. Posts at x 2 and -2 leave the three-wide
        // passage clear between them.
        for (int y = 0; y <= 6; y++) {
            for (int side = -1; side <= 1; side += 2) {
                blocks.put(new Cell(side * 2, y, threshold), Kind.CUT_SANDSTONE);
            }
        }
        // The lintel overwrites the top of each post.
        for (int x = -2; x <= 2; x++) {
            blocks.put(new Cell(x, 6, threshold), Kind.CHISELED_SANDSTONE);
        }
    }

    /**
     * The room beside the hall, with the cartouche set into its far wall.
     */
    private void cartoucheRoom() {
        // Here floor holds the room's south z, not a height.
        int floor = PyramidLayout.CARTOUCHE_SOUTH;
        // the room
        for (int x = CARTOUCHE_WEST; x <= CARTOUCHE_EAST; x++) {
            for (int z = PyramidLayout.CARTOUCHE_NORTH; z <= floor; z++) {
                blocks.put(new Cell(x, 0, z), Kind.SMOOTH_SANDSTONE);
                for (int y = 1; y <= 5; y++) {
                    blocks.put(new Cell(x, y, z), Kind.AIR);
                }
            }
        }
        // a low opening from the hall into the room
        for (int x = CARTOUCHE_WEST - 2; x < CARTOUCHE_WEST; x++) {
            // The opening spans x 7 and 8 and is three high. It joins the hall's edge at x 6 to
            // the room's west side at x 9.
            for (int z = 0; z <= 1; z++) {
                blocks.put(new Cell(x, 0, z), Kind.SMOOTH_SANDSTONE);
                for (int y = 1; y <= 3; y++) {
                    blocks.put(new Cell(x, y, z), Kind.AIR);
                }
            }
        }
        // the far wall: cartouche cells, chiselled sandstone around them
        for (int z = CARTOUCHE_NORTH; z <= floor; z++) {
            // The wall at x 16 covers the room's z range from height 1 to 5. Cells that
            // cartouchePart accepts become cartouche and the rest become chiselled sandstone.
            for (int y = 1; y <= 5; y++) {
                blocks.put(new Cell(CARTOUCHE_WALL, y, z), cartouchePart(new Cell(CARTOUCHE_WALL, y, z)) >= 0
                        ? Kind.CARTOUCHE : Kind.CHISELED_SANDSTONE);
            }
        }
    }

    /** The cartouche part index of a cell, or -1 if the cell is not part of it. */
    public static int cartouchePart(Cell cell) {
        // the columns are centred on the wall, one in from its north end
        int column = cell.z() - (PyramidLayout.CARTOUCHE_NORTH + 1);
        // With north at -4, columns 0 to 4 fall at z -3 to 1, centred on the seven-wide wall. Rows
        // 0 to 2 fall at heights 2 to 4.
        int row = cell.y() - CARTOUCHE_BOTTOM;
        if (cell.x() != CARTOUCHE_WALL || column < 0 || column >= CARTOUCHE_COLUMNS
                || row < 0 || row >= CARTOUCHE_ROWS) {
            return -1;
        }
        // Parts are numbered row by row, 0 to 14. For example, z -1 at height 3 is column 2, row
        // 1, so part 7.
        return column + CARTOUCHE_COLUMNS * row;
    }

    /** Braziers along the hall and in the cartouche room. */
    private void lights() {
        // All stand one up on a floor: three pairs inside the hall and two at the west corners of
        // the cartouche room.
        Cell[] stations = {
            new Cell(-5, 1, -8), new Cell(5, 1, -8),
            new Cell(-5, 1, -3), new Cell(5, 1, -3),
            new Cell(-5, 1, 5), new Cell(5, 1, 5),
            new Cell(9, 1, -4), new Cell(9, 1, 2),
        };
        for (Cell station : stations) {
            blocks.put(station, Kind.BRAZIER);
        }
    }
}
