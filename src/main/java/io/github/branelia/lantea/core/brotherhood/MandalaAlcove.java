package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the mandala wall is open.
 *
 * <p>One stretch of the wall is a doorway instead of a mural: the opening
 * itself, and around it a notched footprint one tile wider on every side.
 */
public final class MandalaAlcove {
    /** Spine column holding the doorway. */
    public static final int V = 10;
    public static final int U_FROM = 14;
    public static final int U_TO = 18;
    public static final int Y_FROM = 0;
    public static final int Y_TO = 3;

    private MandalaAlcove() {}

    /** True for the tiles of the opening itself. */
    public static boolean open(int v, int u, int y) {
        return v == V && u >= U_FROM && u <= U_TO && y >= Y_FROM && y <= Y_TO;
    }

    /** True anywhere in the notched footprint, opening included. */
    public static boolean near(int v, int u, int y) {
        // The footprint widens by one on both sides in u (13 to 19) and y (-1 to 4), but in v only
        // towards V + 1, giving 2 × 7 × 6 tiles.
        return v >= V && v <= V + 1 && u >= U_FROM - 1 && u <= U_TO + 1 && y >= -1 && y <= 4;
    }

    /** Every tile of the footprint that is not part of the opening. */
    public static List<int[]> box() {
        // The loops must keep the same bounds as near(). Of its 84 tiles the 20 open ones are left
        // out, so 64 fresh {v, u, y} arrays come back.
        List<int[]> out = new ArrayList<>();
        for (int v = V; v <= V + 1; v++) {
            for (int u = U_FROM - 1; u <= U_TO + 1; u++) {
                for (int y = -1; y <= 4; y++) {
                    if (!open(v, u, y)) {
                        out.add(new int[] { v, u, y });
                    }
                }
            }
        }
        return out;
    }
}
