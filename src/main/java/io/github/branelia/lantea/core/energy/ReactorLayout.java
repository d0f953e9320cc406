/*
 * Builds a fixed list of the 36 cells of a 3 by 4 by 3 reactor once, when the class loads. Each
 * cell is tagged with its part and its index among cells of that part, and the lookups below only
 * read that list.
 */
package io.github.branelia.lantea.core.energy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reactor structure's layout: a 3 wide, 4 high, 3 deep block of parts.
 */
public final class ReactorLayout {
    public enum Part { CASING, CORNER, VENT, GLASS, CORE, OUTPUT, CONTROLLER }

    /** One cell: its offsets, its part, and its index among cells of that part. */
    public record Cell(int right, int up, int back, Part part, int cell) {}

    public static final int WIDTH = 3;
    public static final int HEIGHT = 4;
    public static final int DEPTH = 3;

    private static final List<Cell> CELLS;

    static {
        List<Cell> cells = new ArrayList<>();
        int[] counts = new int[Part.values().length];
        for (int up = 0; up < HEIGHT; up++) {
            for (int back = 0; back < DEPTH; back++) {
                for (int right = -1; right <= 1; right++) {
                    Part part = partAt(right, up, back);
                    // Cells are scanned up, then back, then right, and each part's index counts in
                    // that order.
                    cells.add(new Cell(right, up, back, part, counts[part.ordinal()]++));
                }
            }
        }
        CELLS = Collections.unmodifiableList(cells);
    }

    private ReactorLayout() {}

    public static List<Cell> cells() {
        return CELLS;
    }

    public static int count(Part part) {
        return (int) CELLS.stream().filter(cell -> cell.part() == part).count();
    }

    private static Part partAt(int right, int up, int back) {
        boolean edge = right != 0 && back != 1;
        boolean centre = right == 0 && back == 1;
        // Right runs from -1 to 1 and back from 0 to 2. The bottom layer has corners, a centre
        // casing, the controller at (0, 0) and outputs at (±1, 1) and (0, 2).
        if (up == 0) return edge ? Part.CORNER : centre ? Part.CASING : right == 0 && back == 0 ? Part.CONTROLLER : Part.OUTPUT;
        if (up == HEIGHT - 1) return edge ? Part.CORNER : centre ? Part.CASING : Part.VENT;
        return edge ? Part.CASING : centre ? Part.CORE : Part.GLASS;
    }

    /**
     * The direction an output cell faces, as {right, back}. Null for every other part.
     */
    public static int[] outward(Cell cell) {
        if (cell.part() != Part.OUTPUT) return null;
        // The back output faces {0, 1}, and a side output faces along its own right offset, so
        // (-1, 1) gives {-1, 0}.
        if (cell.back() == 2) return new int[] { 0, 1 };
        return new int[] { cell.right(), 0 };
    }
}
