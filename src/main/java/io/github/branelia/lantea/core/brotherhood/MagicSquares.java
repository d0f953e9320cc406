package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3×3 magic squares, and helpers to read them.
 */
public final class MagicSquares {

    private MagicSquares() {}

    private static final int[] FIRST = {2, 9, 4, 7, 5, 3, 6, 1, 8};

    /** The eight magic squares: four turns of the first one and four turns of its mirror image. */
    public static final List<int[]> ALL = all();

    private static List<int[]> all() {
        List<int[]> squares = new ArrayList<>();
        // FIRST itself goes into the list as the first square.
        int[] square = FIRST;
        for (int turn = 0; turn < 4; turn++) {
            squares.add(square);
            square = turned(square);
        }
        square = mirrored(FIRST);
        for (int turn = 0; turn < 4; turn++) {
            squares.add(square);
            square = turned(square);
        }
        return List.copyOf(squares);
    }

    static int[] turned(int[] grid) {
        int[] out = new int[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // A quarter turn clockwise: the bottom-left cell comes to the top left, so the top
                // row of FIRST becomes 6, 7, 2.
                out[row * 3 + col] = grid[(2 - col) * 3 + row];
            }
        }
        return out;
    }

    static int[] mirrored(int[] grid) {
        int[] out = new int[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Mirrors left to right: FIRST becomes 4 9 2 / 3 5 7 / 8 1 6.
                out[row * 3 + col] = grid[row * 3 + (2 - col)];
            }
        }
        return out;
    }

    /** True when a grid holds one to nine once each and every row, column and diagonal sums to fifteen. */
    public static boolean isMagic(int[] grid) {
        if (grid.length != 9) return false;
        // Sorted as a clone so the caller's grid keeps its order.
        int[] sorted = grid.clone();
        java.util.Arrays.sort(sorted);
        // A sorted grid must read 1..9 exactly, which also rules out repeats.
        for (int i = 0; i < 9; i++) if (sorted[i] != i + 1) return false;
        for (int i = 0; i < 3; i++) {
            if (grid[i * 3] + grid[i * 3 + 1] + grid[i * 3 + 2] != 15) return false;
            if (grid[i] + grid[i + 3] + grid[i + 6] != 15) return false;
        }
        return grid[0] + grid[4] + grid[8] == 15 && grid[2] + grid[4] + grid[6] == 15;
    }

    /** Where a number stands on a grid read row by row, or -1. */
    public static int indexOf(int[] grid, int number) {
        // The first match wins; -1 when the number is absent.
        for (int i = 0; i < grid.length; i++) if (grid[i] == number) return i;
        return -1;
    }
}
