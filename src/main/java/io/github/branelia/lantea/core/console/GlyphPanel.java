package io.github.branelia.lantea.core.console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The glyph keys of the console's panel: triangles between staggered rows of corners, with the
 * dial in place of the key at the centre. Symbols are numbered in order, stepping over the dial.
 */
public final class GlyphPanel {

    /** A key's side. */
    public static final double SIDE = 100.0;

    /** A staggered row's height in the plane. */
    public static final double ROW = SIDE * Math.sqrt(3) / 2;

    /** Space around the keys. */
    public static final double MARGIN = 24;

    /** The panel, across. */
    public static final double WIDTH = 548;

    /**
     * Six lines of corners leave five rows between them, so this is about 481.01. WIDTH fits the
     * widest line of five edges the same way: 5 × 100 + 2 × 24 = 548.
     */
    public static final double HEIGHT = 5 * ROW + 2 * MARGIN;

    /** Between keys. */
    public static final double GAP = 4;

    /** A glyph, across. */
    public static final double GLYPH = 38;

    /** How far a glyph is moved from its key's centre, towards the key's wide side. */
    public static final double GLYPH_SHIFT = 3;

    /** No key. */
    public static final int NONE = -1;

    /** The centre key, which holds the dial and no symbol. */
    public static final int DIAL = -2;

    /** One key: its symbol, its place in the panel, and its corners. */
    public record Key(int symbol, int row, int index, boolean pointsUp, double[] xs, double[] ys) {

        public double centreX() {
            // The centroid of the three corners.
            return (xs[0] + xs[1] + xs[2]) / 3;
        }

        public double centreY() {
            return (ys[0] + ys[1] + ys[2]) / 3;
        }

        /** Where its glyph stands. */
        public double glyphY() {
            // y grows down the panel, so an up-pointing key has its wide side at the bottom. Its
            // glyph moves down, and a down-pointing key's glyph moves up.
            return centreY() + (pointsUp ? GLYPH_SHIFT : -GLYPH_SHIFT);
        }

        public double left() {
            return Math.min(xs[0], Math.min(xs[1], xs[2]));
        }

        public double top() {
            return Math.min(ys[0], Math.min(ys[1], ys[2]));
        }

        /** Whether the point lies inside the triangle, edges included. */
        public boolean contains(double x, double y) {
            double d1 = side(x, y, xs[0], ys[0], xs[1], ys[1]);
            double d2 = side(x, y, xs[1], ys[1], xs[2], ys[2]);
            double d3 = side(x, y, xs[2], ys[2], xs[0], ys[0]);
            // The point counts as inside, or on an edge, when no two edge tests disagree in sign.
            // This holds whichever winding order the corners have.
            boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
            boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
            return !(negative && positive);
        }

        private static double side(double px, double py, double ax, double ay, double bx, double by) {
            return (px - bx) * (ay - by) - (ax - bx) * (py - by);
        }
    }

    /** Key edges per line of corners, top to bottom. */
    private static final int[] LINES = {2, 3, 4, 5, 4, 3};

    /**
     * Row 2 holds 4 + 5 = 9 keys, and index 4 is the middle one.
     */
    private static final int CENTRE_ROW = 2;
    private static final int CENTRE_INDEX = 4;

    private static final List<Key> KEYS = build();

    private GlyphPanel() {}

    public static List<Key> keys() {
        return KEYS;
    }

    public static int symbols() {
        // There are 5 + 7 + 9 + 9 + 7 = 37 keys; leaving out the dial gives 36 symbols.
        return KEYS.size() - 1;
    }

    /**
     * DIAL finds the centre key; NONE or any other unused number throws.
     */
    public static Key key(int symbol) {
        for (Key key : KEYS) {
            if (key.symbol() == symbol) {
                return key;
            }
        }
        throw new IllegalArgumentException("no key for symbol " + symbol);
    }

    /** The symbol at a point, or {@link #NONE}. */
    public static int keyAt(double x, double y) {
        // A point on an edge shared by two keys goes to the earlier key in the list. The result
        // can be DIAL.
        for (Key key : KEYS) {
            if (key.contains(x, y)) {
                return key.symbol();
            }
        }
        return NONE;
    }

    private static List<Key> build() {
        List<Key> keys = new ArrayList<>();
        int symbol = 0;
        for (int row = 0; row < LINES.length - 1; row++) {
            double topY = MARGIN + row * ROW;
            double bottomY = topY + ROW;
            double topFirst = WIDTH / 2 - LINES[row] * SIDE / 2;
            double bottomFirst = WIDTH / 2 - LINES[row + 1] * SIDE / 2;
            // Walk both lines left to right, taking whichever edge ends first.
            int top = 0;
            int bottom = 0;
            int index = 0;
            // Adjacent lines differ by one edge, so their starts are half a side apart and no two
            // edges end at the same x. In row 0 the top line starts at 174 and the bottom at 124,
            // so the bottom edge ends first (224 before 274) and the row opens with an up-pointing
            // key.
            while (top < LINES[row] || bottom < LINES[row + 1]) {
                boolean takeTop = bottom >= LINES[row + 1]
                        || (top < LINES[row]
                                && topFirst + (top + 1) * SIDE < bottomFirst + (bottom + 1) * SIDE);
                double[] xs;
                double[] ys;
                boolean up;
                // Two corners on the upper line and one on the lower line make a key that points
                // down.
                if (takeTop) {
                    xs = new double[] {
                        topFirst + top * SIDE, topFirst + (top + 1) * SIDE, bottomFirst + bottom * SIDE
                    };
                    ys = new double[] {topY, topY, bottomY};
                    up = false;
                    top++;
                } else {
                    xs = new double[] {
                        bottomFirst + bottom * SIDE, bottomFirst + (bottom + 1) * SIDE, topFirst + top * SIDE
                    };
                    ys = new double[] {bottomY, bottomY, topY};
                    up = true;
                    bottom++;
                }
                // The dial uses up an index but no symbol, so every key after it is numbered one
                // lower than its place.
                boolean centre = row == CENTRE_ROW && index == CENTRE_INDEX;
                keys.add(new Key(centre ? DIAL : symbol, row, index, up, xs, ys));
                if (!centre) {
                    symbol++;
                }
                index++;
            }
        }
        return Collections.unmodifiableList(keys);
    }
}
