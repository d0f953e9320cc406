package io.github.branelia.lantea.core.brotherhood;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SudariaIsland;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

/**
 * The island sliced into a three-by-three set of pieces.
 *
 * <p>The coast, three roads, the rivers between them and the castle road are
 * drawn across the whole map and then cut at the cell boundaries; each piece
 * keeps its stretches of line and records where its edges are crossed.
 */
public final class MuralMap {

    /**
     * The map spans SPAN blocks centred on the origin, in SIDE × SIDE cells of 800 blocks. Several
     * loops use a literal 9 for SIDE × SIDE.
     */
    public static final int SIDE = 3;
    public static final double SPAN = 2400.0;

    /** Line kinds. */
    public static final int COAST = 0, RIVER = 1, ROAD = 2;

    /** Steps along a piece edge at which crossings are told apart. */
    private static final int GRID = 64;

    public static final int TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3;

    private static final long SALT = 0x3A7D15C00F1A9D5EL;

    private static final int DRAWS = 64;

    public static final int UNDER_RUBBLE = 2;
    public static final int IN_TOMB = 1;
    public static final int AT_SPRING = 2;
    public static final int TRADED = 2;

    /** One stretch of line, in coordinates local to its piece. */
    public record Line(int kind, float[] points) {}

    /**
     * One piece. {@code lines} is what gets inked; {@code sides} holds, per
     * edge, the sorted codes of the lines crossing it — the thing two pieces
     * must agree on to be placed next to each other.
     */
    public record Piece(int index, List<Line> lines, int[][] sides) {

        /** Two pieces can share an edge exactly when they read the same along it. */
        public boolean joins(int side, Piece other, int otherSide) {
            // Sides hold sorted codes, so this compares crossings regardless of the order in which
            // lines were cut.
            return Arrays.equals(sides[side], other.sides[otherSide]);
        }
    }

    private final List<Piece> pieces;

    /** The two pieces placed from the start. */
    private final int[] fixed;

    private MuralMap(List<Piece> pieces, int[] fixed) {
        this.pieces = List.copyOf(pieces);
        this.fixed = fixed;
    }

    public List<Piece> pieces() { return pieces; }

    public Piece piece(int index) { return pieces.get(index); }

    /**
     * Hands out a copy so callers cannot change which pieces are fixed.
     */
    public int[] fixed() { return fixed.clone(); }

    /** The pieces left to place. */
    public List<Integer> loose() {
        List<Integer> loose = new ArrayList<>();
        // The result leaves out the two fixed indices and is in ascending order.
        for (int i = 0; i < 9; i++) {
            if (i != fixed[0] && i != fixed[1]) {
                loose.add(i);
            }
        }
        return loose;
    }

    /**
     * Redraws until the pieces can be laid in exactly one way; after DRAWS
     * tries the last draw is returned as it is.
     */
    public static MuralMap of(long seed) {
        MuralMap map = null;
        for (int draw = 0; draw < DRAWS; draw++) {
            // * binds tighter than ^, so draw 0 uses seed ^ SALT alone. The same seed always
            // yields the same map.
            map = draw(new SplittableRandom(seed ^ SALT ^ draw * -7046029254386353131L));
            // Counting stops at two, which is enough to tell a unique layout from an ambiguous
            // one.
            if (solutions(map.pieces, 2) == 1) {
                return map;
            }
        }
        // DRAWS is positive, so this is never null, but this draw did not count exactly one
        // layout.
        return map;
    }

    /** Counts the ways the nine pieces can be laid, stopping once {@code stop} are found. */
    public static int solutions(List<Piece> pieces, int stop) {
        return lay(pieces, new Piece[9], new boolean[pieces.size()], 0, stop);
    }

    /** Backtracking over the slots in reading order. */
    private static int lay(List<Piece> pieces, Piece[] laid, boolean[] used, int slot, int stop) {
        if (slot == laid.length) {
            return 1;
        }
        int found = 0;
        // Passing stop - found keeps the whole search from counting past stop.
        for (int i = 0; i < pieces.size() && found < stop; i++) {
            if (!used[i] && fitsAt(laid, slot, pieces.get(i))) {
                used[i] = true;
                laid[slot] = pieces.get(i);
                found += lay(pieces, laid, used, slot + 1, stop - found);
                laid[slot] = null;
                used[i] = false;
            }
        }
        return found;
    }

    public static boolean fits(Piece[] laid) {
        for (int slot = 0; slot < laid.length; slot++) {
            if (laid[slot] == null || !fitsAt(laid, slot, laid[slot])) {
                return false;
            }
        }
        return true;
    }

    private static boolean fitsAt(Piece[] laid, int slot, Piece piece) {
        int row = slot / SIDE, column = slot % SIDE;
        // Only interior boundaries record crossings, so a side that faces out of the map is always
        // empty. A piece with crossings on a side cannot be laid with that side outward.
        if (row == 0 && piece.sides[TOP].length > 0
                || row == SIDE - 1 && piece.sides[BOTTOM].length > 0
                || column == 0 && piece.sides[LEFT].length > 0
                || column == SIDE - 1 && piece.sides[RIGHT].length > 0) {
            return false;
        }
        // Slots fill in reading order, so only the left and upper neighbours need checking; empty
        // neighbours are skipped.
        if (column > 0 && laid[slot - 1] != null && !piece.joins(LEFT, laid[slot - 1], RIGHT)) {
            return false;
        }
        return row == 0 || laid[slot - SIDE] == null || piece.joins(TOP, laid[slot - SIDE], BOTTOM);
    }

    private static MuralMap draw(SplittableRandom random) {
        List<int[]> kinds = new ArrayList<>();
        List<double[]> lines = new ArrayList<>();

        /** The coast, walked around once. */
        int around = 240;
        // i runs to around inclusive, so the last point is taken at angle 2π, the same direction
        // as the first.
        double[] coast = new double[(around + 1) * 2];
        for (int i = 0; i <= around; i++) {
            double angle = Math.PI * 2 * i / around;
            double r = SudariaIsland.shoreAt(angle);
            coast[i * 2] = Math.cos(angle) * r;
            coast[i * 2 + 1] = Math.sin(angle) * r;
        }
        lines.add(coast);
        kinds.add(new int[] { COAST });

        /** Three roads fan out from the centre. */
        int roads = 3;
        // Random draws must stay in this order; any change alters every map drawn from a given
        // seed.
        double turn = random.nextDouble() * Math.PI * 2;
        double[] heading = new double[roads];
        for (int n = 0; n < roads; n++) {
            // Jitter is at most ±0.15 of a third of a turn (±18°), so the headings stay in
            // increasing order.
            heading[n] = turn + Math.PI * 2 * (n + (random.nextDouble() - 0.5) * 0.3) / roads;
            lines.add(road(random, heading[n]));
            kinds.add(new int[] { ROAD });
        }

        /** A river between each pair of neighbouring roads, one gap possibly left dry. */
        int skipped = random.nextInt(roads + 1);
        for (int n = 0; n < roads; n++) {
            if (n == skipped) {
                continue;
            }
            // For the last pair the first road's heading is raised by 2π, so the midpoint lands
            // between roads 2 and 0 rather than near road 1.
            double next = heading[(n + 1) % roads] + (n + 1 == roads ? Math.PI * 2 : 0);
            double between = (heading[n] + next) / 2 + (random.nextDouble() - 0.5) * 0.35;
            lines.add(river(random, between));
            kinds.add(new int[] { RIVER });
        }

        /** The stone road to the castle. */
        lines.add(castleRoad());
        kinds.add(new int[] { ROAD });

        List<List<Line>> pieceLines = new ArrayList<>();
        /** [piece][side] -> crossing codes */
        List<List<List<Integer>>> crossings = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            pieceLines.add(new ArrayList<>());
            List<List<Integer>> sides = new ArrayList<>();
            for (int s = 0; s < 4; s++) {
                sides.add(new ArrayList<>());
            }
            crossings.add(sides);
        }

        for (int l = 0; l < lines.size(); l++) {
            cut(lines.get(l), kinds.get(l)[0], pieceLines, crossings);
        }

        List<Piece> pieces = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            int[][] sides = new int[4][];
            for (int s = 0; s < 4; s++) {
                sides[s] = crossings.get(i).get(s).stream().mapToInt(Integer::intValue).sorted().toArray();
            }
            pieces.add(new Piece(i, pieceLines.get(i), sides));
        }

        /** Two distinct pieces, picked at random. */
        int first = random.nextInt(9);
        // first + 1 + (0 to 7), taken mod 9, reaches every index except first. For example, first
        // 8 with draw 0 gives 0.
        int second = (first + 1 + random.nextInt(8)) % 9;
        return new MuralMap(pieces, new int[] { first, second });
    }

    /**
     * The stone road to the castle, in the map's blocks: the settlement road
     * walked backwards, with fixed points added at either end.
     */
    static double[] castleRoad() {
        List<double[]> points = new ArrayList<>();
        points.add(new double[] { SettlementPlan.GATE_X, SettlementPlan.GATE_Z });
        // SettlementPlan.ROAD is walked from its last point to its first.
        for (int i = SettlementPlan.ROAD.length - 1; i >= 0; i--) {
            points.add(new double[] { SettlementPlan.ROAD[i][0], SettlementPlan.ROAD[i][1] });
        }
        points.add(new double[] { SettlementPlan.SQUARE_X, SettlementPlan.SQUARE_Z });
        // Ends at (150, -130), the same column as MonasterySite.MIDDLE.
        points.add(new double[] { MonasterySite.MIDDLE.x(), MonasterySite.MIDDLE.z() });
        return flat(points);
    }

    private static double[] river(SplittableRandom random, double towards) {
        /** It rises inland and runs out to the shore. */
        double start = SudariaIsland.shoreAt(towards) * (0.18 + random.nextDouble() * 0.32);
        double x = Math.cos(towards) * start, z = Math.sin(towards) * start;
        double heading = towards + (random.nextDouble() - 0.5) * 0.6;
        List<double[]> points = new ArrayList<>();
        points.add(new double[] { x, z });
        // Steps are 45 blocks, at most 80. A step that reaches the shore is replaced by the shore
        // point at that angle and ends the river; otherwise the river stops inland.
        for (int step = 0; step < 80; step++) {
            // Each step wanders by up to ±0.35 rad, then is pulled 22 % back towards the gap's
            // direction.
            heading = blend(heading + (random.nextDouble() - 0.5) * 0.7, towards, 0.22);
            x += Math.cos(heading) * 45;
            z += Math.sin(heading) * 45;
            double angle = Math.atan2(z, x);
            double shore = SudariaIsland.shoreAt(angle);
            if (Math.hypot(x, z) >= shore) {
                points.add(new double[] { Math.cos(angle) * shore, Math.sin(angle) * shore });
                break;
            }
            points.add(new double[] { x, z });
        }
        return flat(points);
    }

    private static double[] road(SplittableRandom random, double towards) {
        // Roads always start at the origin and stop once past 55 to 80 % of the shore radius, or
        // after 60 steps of 40 blocks.
        double end = SudariaIsland.shoreAt(towards) * (0.55 + random.nextDouble() * 0.25);
        double x = 0, z = 0;
        double heading = towards;
        List<double[]> points = new ArrayList<>();
        points.add(new double[] { x, z });
        for (int step = 0; step < 60 && Math.hypot(x, z) < end; step++) {
            heading = blend(heading + (random.nextDouble() - 0.5) * 0.45, towards, 0.25);
            x += Math.cos(heading) * 40;
            z += Math.sin(heading) * 40;
            points.add(new double[] { x, z });
        }
        return flat(points);
    }

    /** Pull a heading toward a direction, the short way round. */
    private static double blend(double heading, double towards, double pull) {
        // atan2 of sin and cos wraps the difference into -π..π. For example, heading 350° towards
        // 10° gives d = +20°, not -340°, so a pull of 0.25 turns it 5°.
        double d = Math.atan2(Math.sin(towards - heading), Math.cos(towards - heading));
        return heading + d * pull;
    }

    private static double[] flat(List<double[]> points) {
        double[] out = new double[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            out[i * 2] = points.get(i)[0];
            out[i * 2 + 1] = points.get(i)[1];
        }
        return out;
    }

    /**
     * Slices a line at the interior cell boundaries and hands each stretch to
     * the cell it sits in, in that cell's own coordinates.
     */
    private static void cut(double[] blocks, int kind, List<List<Line>> pieceLines, List<List<List<Integer>>> crossings) {
        int n = blocks.length / 2;
        /** Map coordinates in cells: 0 to SIDE across SPAN blocks. */
        double[] u = new double[n], v = new double[n];
        for (int i = 0; i < n; i++) {
            // For example, x = 0 gives 1.5 and x = 400 gives 2.0, a cell boundary. Points beyond
            // ±1200 fall outside 0..3 and are clamped in cell() and close().
            u[i] = (blocks[i * 2] / SPAN + 0.5) * SIDE;
            v[i] = (blocks[i * 2 + 1] / SPAN + 0.5) * SIDE;
        }

        List<Double> stretch = new ArrayList<>();
        int cell = cell(u[0], v[0]);
        stretch.add(u[0]);
        stretch.add(v[0]);

        for (int i = 1; i < n; i++) {
            double u0 = u[i - 1], v0 = v[i - 1], u1 = u[i], v1 = v[i];
            /** Every boundary the segment crosses between its endpoints, in order. */
            List<double[]> cuts = new ArrayList<>();
            for (int k = 1; k < SIDE; k++) {
                // This needs a strict sign change, so a vertex exactly on a boundary is not a
                // crossing, and the division never sees u1 == u0.
                if ((u0 - k) * (u1 - k) < 0) {
                    cuts.add(new double[] { (k - u0) / (u1 - u0), 0, k });
                }
                if ((v0 - k) * (v1 - k) < 0) {
                    cuts.add(new double[] { (k - v0) / (v1 - v0), 1, k });
                }
            }
            // A segment crossing both a column and a row boundary must be cut in order along its
            // length, or stretches would go to the wrong cell.
            cuts.sort((a, b) -> Double.compare(a[0], b[0]));
            for (double[] c : cuts) {
                double cu = u0 + (u1 - u0) * c[0], cv = v0 + (v1 - v0) * c[0];
                if (c[1] == 0) {
                    // The crossed coordinate is set to exactly k so the stretch ends on the edge
                    // itself.
                    cu = c[2];
                } else {
                    cv = c[2];
                }
                stretch.add(cu);
                stretch.add(cv);
                close(stretch, cell, kind, pieceLines);

                /** Both pieces that share the edge record the crossing. */
                int row = Math.min(SIDE - 1, Math.max(0, (int) Math.floor(cv - (c[1] == 1 ? 0.5 : 0))));
                int column = Math.min(SIDE - 1, Math.max(0, (int) Math.floor(cu - (c[1] == 0 ? 0.5 : 0))));
                if (c[1] == 0) {
                    int west = row * SIDE + (int) c[2] - 1, east = west + 1;
                    // cv - row is the position along the shared edge, from 0 to 1, and both pieces
                    // record the same code.
                    int place = code(kind, cv - row);
                    crossings.get(west).get(RIGHT).add(place);
                    crossings.get(east).get(LEFT).add(place);
                } else {
                    int north = ((int) c[2] - 1) * SIDE + column, south = north + SIDE;
                    int place = code(kind, cu - column);
                    crossings.get(north).get(BOTTOM).add(place);
                    crossings.get(south).get(TOP).add(place);
                }

                /** The line carries on into the next cell. */
                double nu = u0 + (u1 - u0) * Math.min(1, c[0] + 1e-6);
                double nv = v0 + (v1 - v0) * Math.min(1, c[0] + 1e-6);
                cell = cell(nu, nv);
                stretch.clear();
                stretch.add(cu);
                stretch.add(cv);
            }
            stretch.add(u1);
            stretch.add(v1);
        }
        // The last stretch goes to the cell holding the line's final point.
        close(stretch, cell, kind, pieceLines);
    }

    private static int cell(double u, double v) {
        int column = Math.min(SIDE - 1, Math.max(0, (int) Math.floor(u)));
        int row = Math.min(SIDE - 1, Math.max(0, (int) Math.floor(v)));
        return row * SIDE + column;
    }

    /** Records a finished stretch of line, converted into its cell's own coordinates. */
    private static void close(List<Double> stretch, int cell, int kind, List<List<Line>> pieceLines) {
        // A stretch of fewer than two points draws nothing.
        if (stretch.size() < 4) {
            return;
        }
        int column = cell % SIDE, row = cell / SIDE;
        float[] points = new float[stretch.size()];
        for (int i = 0; i < stretch.size(); i += 2) {
            // Values are clamped to 0..1, so any part outside the map is flattened onto its cell's
            // edge.
            points[i] = (float) Math.min(1, Math.max(0, stretch.get(i) - column));
            points[i + 1] = (float) Math.min(1, Math.max(0, stretch.get(i + 1) - row));
        }
        pieceLines.get(cell).add(new Line(kind, points));
    }

    private static int code(int kind, double along) {
        int place = (int) Math.round(Math.min(1, Math.max(0, along)) * GRID);
        // GRID + 1 places per kind keep the kinds apart: coast 0 to 64, river 65 to 129, road 130
        // to 194. A river crossing halfway along gives 65 + 32 = 97.
        return kind * (GRID + 1) + place;
    }
}
