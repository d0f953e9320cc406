package io.github.branelia.lantea.core.dematerializer;

import java.util.Arrays;

/**
 * The beam's cone, cast from the face of the block it leaves. Its reach is measured over a 5 by 5
 * grid of columns around the axis: each column runs from the face until a blocking block, at most
 * {@link #MOST} blocks. The cone ends where the middle column ends and widens from
 * {@link #MOUTH} at the face to its foot there.
 *
 * <p>Offsets are taken from the lower corner of the block the beam leaves; {@code along} is the
 * distance from the face, and a column's value is the distance from the face to the surface
 * that stopped it.
 */
public final class BeamCone {

    /** The farthest a column is measured; a column that reaches it stands on nothing. */
    public static final int MOST = 96;

    /** Columns either side of the axis. */
    public static final int SPAN = 2;

    /** The cone's radius at the face, its widening per block, and the widest its foot gets. */
    public static final double MOUTH = 0.3;
    public static final double SPREAD = 0.15;
    public static final double FOOT_MOST = 2.0;

    /** Share of the foot's radius within which things are set down. */
    static final double SPOT_SHARE = 0.6;

    /** Depth step of the edge search. */
    private static final double EDGE_STEP = 0.5;

    private BeamCone() {
    }

    /** The way the beam is cast; the names are those of the game's directions. */
    public enum Face {
        DOWN(0, -1, 0),
        UP(0, 1, 0),
        NORTH(0, 0, -1),
        SOUTH(0, 0, 1),
        WEST(-1, 0, 0),
        EAST(1, 0, 0);

        public final int dx;
        public final int dy;
        public final int dz;

        Face(int dx, int dy, int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        /** The first axis across the beam. */
        public int[] u() {
            return dy != 0 || dz != 0 ? new int[] {1, 0, 0} : new int[] {0, 0, 1};
        }

        /** The second axis across the beam. */
        public int[] v() {
            return dy != 0 ? new int[] {0, 0, 1} : new int[] {0, 1, 0};
        }
    }

    /** Whether the block at an offset from the beam's block stops the beam. */
    @FunctionalInterface
    public interface Blocked {
        boolean at(int x, int y, int z);
    }

    /**
     * How far each column of the grid reaches, {@code at(a, b)} for {@code a} along {@link
     * Face#u()} and {@code b} along {@link Face#v()}, each from -2 to 2.
     */
    public static final class Reach {
        private static final int SIDE = 2 * SPAN + 1;

        private final int[] columns;

        private Reach(int[] columns) {
            this.columns = columns;
        }

        /** A reach on which every column runs the whole way. */
        public static Reach open() {
            int[] all = new int[SIDE * SIDE];
            Arrays.fill(all, MOST);
            return new Reach(all);
        }

        /** A reach read back from {@link #toArray()}; anything of the wrong size is open. */
        public static Reach of(int[] columns) {
            if (columns == null || columns.length != SIDE * SIDE) {
                return open();
            }
            int[] kept = new int[columns.length];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = Math.max(0, Math.min(MOST, columns[i]));
            }
            return new Reach(kept);
        }

        public int[] toArray() {
            return columns.clone();
        }

        /** The column at {@code a}, {@code b}; 0 outside the grid. */
        public int at(int a, int b) {
            if (Math.abs(a) > SPAN || Math.abs(b) > SPAN) {
                return 0;
            }
            return columns[(b + SPAN) * SIDE + (a + SPAN)];
        }

        /** The longest column. */
        public int farthest() {
            int most = 0;
            for (int column : columns) {
                most = Math.max(most, column);
            }
            return most;
        }

        /** The column on the axis. */
        public int middle() {
            return at(0, 0);
        }

        /** Whether the column on the axis stands on something. */
        public boolean grounded() {
            return middle() < MOST;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Reach reach && Arrays.equals(columns, reach.columns);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(columns);
        }

        @Override
        public String toString() {
            return "Reach" + Arrays.toString(columns);
        }
    }

    /** One side of the tube: where it ends against what the beam meets. */
    public record Edge(double end) {
        /** A depth, no deeper than the end. */
        public double clip(double depth) {
            return Math.min(depth, end);
        }
    }

    /**
     * Measures each column: the blocks in front of the face are tested outward from the face, and
     * a column's value is the count of free ones before the first blocked one.
     */
    public static Reach measure(Face face, Blocked blocked) {
        int[] u = face.u();
        int[] v = face.v();
        int[] columns = new int[(2 * SPAN + 1) * (2 * SPAN + 1)];
        for (int b = -SPAN; b <= SPAN; b++) {
            for (int a = -SPAN; a <= SPAN; a++) {
                int free = 0;
                while (free < MOST) {
                    int d = free + 1;
                    if (blocked.at(face.dx * d + u[0] * a + v[0] * b,
                            face.dy * d + u[1] * a + v[1] * b,
                            face.dz * d + u[2] * a + v[2] * b)) {
                        break;
                    }
                    free++;
                }
                columns[(b + SPAN) * (2 * SPAN + 1) + (a + SPAN)] = free;
            }
        }
        return new Reach(columns);
    }

    /** The distance from the face of a point at an offset from the block's corner. */
    public static double along(Face face, double offX, double offY, double offZ) {
        return (offX - lens(face.dx)) * face.dx + (offY - lens(face.dy)) * face.dy + (offZ - lens(face.dz)) * face.dz;
    }

    /** Whether a point at an offset from the block's corner is inside the cone. */
    public static boolean contains(Face face, Reach reach, double x, double y, double z) {
        double along = along(face, x, y, z);
        if (along < 0) {
            return false;
        }
        double across = across(face.u(), face, x, y, z);
        double up = across(face.v(), face, x, y, z);
        int a = cell(across);
        int b = cell(up);
        if (Math.abs(a) > SPAN || Math.abs(b) > SPAN) {
            return false;
        }
        return Math.hypot(across, up) <= radiusAt(along, length(reach)) && along <= reach.at(a, b);
    }

    /**
     * Whether the cone holds a point now, or passed over it since the last tick: {@code back} is
     * the way from the block's corner now to where it was then, when the cone reached as {@code
     * then}.
     */
    public static boolean sweeps(Face face, Reach now, Reach then, double offX, double offY, double offZ,
                                 double backX, double backY, double backZ) {
        if (contains(face, now, offX, offY, offZ)) {
            return true;
        }
        double moved = Math.sqrt(backX * backX + backY * backY + backZ * backZ);
        if (moved < 1e-9) {
            return false;
        }
        // Half-block steps from now back to then, so no stretch of the way is skipped.
        int steps = (int) Math.ceil(moved / 0.5);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            if (contains(face, then, offX - backX * t, offY - backY * t, offZ - backZ * t)) {
                return true;
            }
        }
        return false;
    }

    /** Whether things given back land on top of the block: an upward beam that meets nothing. */
    public static boolean landsOnTop(Face face, Reach reach) {
        return face == Face.UP && !reach.grounded();
    }

    /**
     * Whether anything can be given back: on top of the block, or where the cone stands with room
     * before it, one block, or two for an upward beam under a ceiling.
     */
    public static boolean givesBack(Face face, Reach reach) {
        return landsOnTop(face, reach)
                || reach.grounded() && reach.middle() >= (face == Face.UP ? 2 : 1);
    }

    /** The spot on top of the block, as an offset from its corner. */
    public static double[] top() {
        return new double[] {0.5, 1.0, 0.5};
    }

    /**
     * A spot where the cone stands, as an offset from the block's corner: {@code fraction} (0 to
     * 1) of the way out from the axis over the middle of the foot, at {@code angle} around it, on
     * the surface of the column there; on the axis when that column stands on nothing.
     */
    public static double[] spot(Face face, Reach reach, double fraction, double angle) {
        double r = Math.sqrt(Math.max(0, Math.min(1, fraction))) * foot(length(reach)) * SPOT_SHARE;
        double across = r * Math.cos(angle);
        double up = r * Math.sin(angle);
        int depth = reach.at(cell(across), cell(up));
        if (depth <= 0 || depth >= MOST) {
            depth = reach.middle();
            across = 0;
            up = 0;
        }
        int[] u = face.u();
        int[] v = face.v();
        return new double[] {
                lens(face.dx) + face.dx * depth + u[0] * across + v[0] * up,
                lens(face.dy) + face.dy * depth + u[1] * across + v[1] * up,
                lens(face.dz) + face.dz * depth + u[2] * across + v[2] * up};
    }

    /** The cone's length: to where the middle column stands, or the whole way. */
    public static double length(Reach reach) {
        return reach.middle();
    }

    /** The radius of the foot of a cone this long. */
    public static double foot(double length) {
        return Math.min(FOOT_MOST, MOUTH + SPREAD * Math.max(0, length));
    }

    /** The radius at a depth of a cone this long: from the mouth to the foot, and no wider past it. */
    public static double radiusAt(double depth, double length) {
        if (length <= 0) {
            return MOUTH;
        }
        return MOUTH + (foot(length) - MOUTH) * Math.max(0, Math.min(1, depth / length));
    }

    /**
     * The side of the tube at {@code angle} around the axis, its radius scaled by {@code scale}:
     * it ends where it first runs into a column shorter than its depth.
     */
    public static Edge edge(Reach reach, double scale, double angle) {
        double length = length(reach);
        double before = 0;
        for (double d = 0; d <= length; d += EDGE_STEP) {
            double r = radiusAt(d, length) * scale;
            int a = cell(r * Math.cos(angle));
            int b = cell(r * Math.sin(angle));
            if (Math.abs(a) <= SPAN && Math.abs(b) <= SPAN && reach.at(a, b) < d) {
                return new Edge(Math.max(before, reach.at(a, b)));
            }
            before = d;
        }
        return new Edge(length);
    }

    /** Where the face lies on one axis of the block: 1 for a positive step, 0 for a negative one. */
    private static double lens(int step) {
        return 0.5 + 0.5 * step;
    }

    /** The distance from the axis along {@code axis} of a point at an offset from the corner. */
    private static double across(int[] axis, Face face, double x, double y, double z) {
        return (x - lens(face.dx)) * axis[0] + (y - lens(face.dy)) * axis[1] + (z - lens(face.dz)) * axis[2];
    }

    /** The column a distance from the axis falls in. */
    private static int cell(double across) {
        return (int) Math.floor(across + 0.5);
    }
}
