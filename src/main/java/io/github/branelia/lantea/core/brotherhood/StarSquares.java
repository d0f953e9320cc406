package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Star squares: the numbers one to nine laid in a three by three grid with five at the centre,
 * so that every two cells facing each other across the centre total ten.
 *
 * <p>A grid is a nine array, index {@code row * 3 + column}, so the centre is index four. The
 * four pairs totalling ten go onto the four lines through the centre in every order and each
 * way round, which gives {@link #ALL}.</p>
 */
public final class StarSquares {

    private StarSquares() {
    }

    /** The four lines through the centre, as the index pairs facing each other across it. */
    private static final int[][] ACROSS = {{0, 8}, {1, 7}, {2, 6}, {3, 5}};

    /** The four pairs of numbers that total ten. */
    private static final int[][] PAIRS = {{1, 9}, {2, 8}, {3, 7}, {4, 6}};

    /** Every star square, a nine array each: the pairs in every order and each way round. */
    public static final List<int[]> ALL = all();

    private static List<int[]> all() {
        List<int[]> grids = new ArrayList<>();
        // The order starts ascending, so next() steps through all 24 orders of the four pairs;
        // with 16 ways round each, that gives 384 grids.
        int[] order = {0, 1, 2, 3};
        do {
            // Bit n of ways says whether line n gets its pair turned round, so 0 to 15 covers
            // every mix for the four lines.
            for (int ways = 0; ways < 16; ways++) {
                int[] grid = new int[9];
                grid[4] = 5;
                for (int line = 0; line < 4; line++) {
                    int[] pair = PAIRS[order[line]];
                    boolean turned = ((ways >> line) & 1) == 1;
                    grid[ACROSS[line][0]] = turned ? pair[1] : pair[0];
                    grid[ACROSS[line][1]] = turned ? pair[0] : pair[1];
                }
                grids.add(grid);
            }
        } while (next(order));
        // The list itself cannot be changed, but each grid array inside it can still be written
        // to.
        return List.copyOf(grids);
    }

    /** Steps to the next permutation in lexicographic order; false after the last one. */
    private static boolean next(int[] order) {
        // Finds the rightmost place where the order still rises; if the order falls all the way,
        // it is the last one.
        int i = order.length - 2;
        while (i >= 0 && order[i] >= order[i + 1]) {
            i--;
        }
        if (i < 0) {
            return false;
        }
        int j = order.length - 1;
        while (order[j] <= order[i]) {
            j--;
        }
        int swap = order[i];
        order[i] = order[j];
        order[j] = swap;
        // Reversing the tail after i puts it in ascending order, which gives the smallest order
        // that follows.
        for (int low = i + 1, high = order.length - 1; low < high; low++, high--) {
            swap = order[low];
            order[low] = order[high];
            order[high] = swap;
        }
        return true;
    }

    /** Whether a nine array is a star: one to nine once each, the centre five and every line through it ten. */
    public static boolean isStar(int[] grid) {
        if (grid.length != 9 || grid[4] != 5) {
            return false;
        }
        // Sorts a copy so the caller's grid keeps its layout.
        int[] sorted = grid.clone();
        Arrays.sort(sorted);
        // The sorted copy equals one to nine exactly when each number appears once.
        for (int i = 0; i < 9; i++) {
            if (sorted[i] != i + 1) {
                return false;
            }
        }
        for (int[] across : ACROSS) {
            if (grid[across[0]] + grid[across[1]] != 10) {
                return false;
            }
        }
        return true;
    }
}
