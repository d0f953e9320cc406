package io.github.branelia.lantea.core.dart;

import io.github.branelia.lantea.core.jumper.JumperFrame;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The path of the cable from a block mouth to one of the jumper's sockets.
 *
 * <p>A bezier arc is tried first; when it is blocked, TendonPath walks a
 * way around the solids and the corners it finds are smoothed into the
 * path.
 */
public final class DartTendon {

    /** The longest straight span from mouth to socket a way may have. */
    public static final double REACH = 4.0;
    /** From the block centre to the mouth, along the look. */
    public static final double MOUTH = 0.364;
    /** How far the first control point climbs out of the mouth along the look. */
    public static final double RISE = 0.55;
    /** How far the first control point leans toward the root's side. */
    public static final double LEAN = 0.35;
    /** How far the root stands off the socket along its normal. */
    public static final double OUT = 0.42;
    /** How far the last control point stands off the root along the normal. */
    public static final double APPROACH = 0.45;
    public static final double STEP = 0.25;
    /** Largest sideways bend of a randomly bent arc. */
    public static final double BEND = 0.45;
    /** Where a walked route starts, out of the mouth along the look. */
    static final double OUT_OF_MOUTH = 0.35;
    public static final double WALL_CLEAR = 0.4;
    static final double BODY = 0.10;
    static final double THROAT = 0.15;
    /** The climb is raised in these steps until the arc leaves its block. */
    static final double RISE_STEP = 0.15;
    static final double RISE_MOST = 1.6;

    public enum Port {
        BACK(DartShape.PORT_BACK), BELLY(DartShape.PORT_BELLY);

        private final double[] at;

        Port(double[] at) {
            this.at = at;
        }

        public double[] at() {
            // Returns a copy so callers cannot change the shared port data; this class reads the
            // field directly.
            return at.clone();
        }
    }

    /** A solid that can answer the walked line: the pose body, or a box. */
    @FunctionalInterface
    public interface Solid {
        boolean at(double x, double y, double z);
    }

    private static final Port[] FLOOR = {Port.BELLY, Port.BACK};
    private static final Port[] CEILING = {Port.BACK};
    private static final Port[] WALL = {Port.BACK, Port.BELLY};

    /**
     * One planned path from the block mouth to the root in front of the
     * socket, sampled through a Catmull-Rom spline.
     */
    public record Way(Port port, double[] mouth, double[] look,
            double[] socket, double[] normal, double[][] path) {
        public double[] at(double t) {
            int last = path.length - 1;
            // A one-point path is returned as it is; the path needs at least one point.
            if (last <= 0) {
                return path[0].clone();
            }
            double f = Math.max(0, Math.min(1, t)) * last;
            int i = Math.min(last - 1, (int) Math.floor(f));
            // t is clamped to [0, 1] and spread over the segments, and the end points stand in for
            // missing neighbours. With 5 points, t = 0.6 gives f = 2.4, which is segment 2 at 0.4;
            // t = 1 gives segment 3 at 1.
            return TendonPath.catmull(path[Math.max(0, i - 1)], path[i],
                    path[i + 1], path[Math.min(last, i + 2)], f - i);
        }

        public double length() {
            double sum = 0;
            // Length of the polyline through the path points, not of the spline.
            for (int i = 1; i < path.length; i++) {
                sum += TendonPath.dist(path[i - 1], path[i]);
            }
            return sum;
        }

        public double span() {
            // Straight distance from the mouth to the socket, not to the root.
            return Math.sqrt(sq(socket[0] - mouth[0]) + sq(socket[1] - mouth[1])
                    + sq(socket[2] - mouth[2]));
        }

        public double[] root() {
            return path[path.length - 1].clone();
        }

        public double[] box() {
            // Min x, y, z, then max x, y, z; path points grow the box by 0.15 and the socket by
            // SIZE.
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                    -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] p : path) {
                grow(b, p, 0.15);
            }
            grow(b, socket, DartSockets.SIZE);
            return b;
        }

        /**
         * The same path, carried to a socket that has itself moved; points
         * near the root move the most.
         */
        public Way followed(double[] socket, double[] normal) {
            double[] root = {socket[0] + normal[0] * OUT,
                    socket[1] + normal[1] * OUT, socket[2] + normal[2] * OUT};
            double[] old = path[path.length - 1];
            double[] delta = {root[0] - old[0], root[1] - old[1], root[2] - old[2]};
            double[][] moved = new double[path.length][];
            // At least 1, so a one-point path does not divide by zero.
            int last = Math.max(1, path.length - 1);
            for (int i = 0; i < path.length; i++) {
                // Weight (i / last)² leaves the mouth end in place and moves the root fully; the
                // middle point moves a quarter of delta.
                double w = i / (double) last;
                w *= w;
                moved[i] = new double[] {
                        path[i][0] + delta[0] * w,
                        path[i][1] + delta[1] * w,
                        path[i][2] + delta[2] * w};
            }
            // mouth and look are kept as they are; only socket and normal are copied.
            return new Way(port, mouth, look, socket.clone(), normal.clone(), moved);
        }

        private static void grow(double[] b, double[] p, double r) {
            for (int i = 0; i < 3; i++) {
                b[i] = Math.min(b[i], p[i] - r);
                b[i + 3] = Math.max(b[i + 3], p[i] + r);
            }
        }
    }

    private DartTendon() {}

    public static Port[] tried(double lookY) {
        // The thresholds are ±0.5 on lookY; the ceiling case tries only the back.
        return lookY > 0.5 ? FLOOR.clone() : lookY < -0.5 ? CEILING.clone() : WALL.clone();
    }

    public static double[] mouth(double cx, double cy, double cz, double[] look) {
        return new double[] {cx + look[0] * MOUTH, cy + look[1] * MOUTH,
                cz + look[2] * MOUTH};
    }

    /** Socket centre and outward normal for one port, in world space. */
    public static double[][] socket(JumperFrame frame, Port port) {
        // Port data: position in [0..2], outward normal in [3..5], both in body space.
        double[] p = port.at;
        double[] socket = {frame.worldX(p[0], p[2]), frame.worldY(p[1]), frame.worldZ(p[0], p[2])};
        // The normal's y is taken as it stands. Subtracting the frame's origin keeps the frame's
        // position out of the normal's x and z.
        double[] normal = {frame.worldX(p[3], p[5]) - frame.worldX(0, 0), p[4],
                frame.worldZ(p[3], p[5]) - frame.worldZ(0, 0)};
        return new double[][] {socket, normal};
    }

    /**
     * Socket centre and outward normal with the body's nose and bank tilt
     * included; the body tilts about the point 1.46 up and 2.08 forward.
     */
    public static double[][] socket(JumperFrame frame, Port port, double nose, double bank) {
        double[] p = port.at;
        double[] at = tilted(p[0], p[1], p[2], nose, bank, true);
        double[] n = tilted(p[3], p[4], p[5], nose, bank, false);
        double[] socket = {frame.worldX(at[0], at[2]), frame.worldY(at[1]), frame.worldZ(at[0], at[2])};
        double[] normal = {frame.worldX(n[0], n[2]) - frame.worldX(0, 0), n[1],
                frame.worldZ(n[0], n[2]) - frame.worldZ(0, 0)};
        return new double[][] {socket, normal};
    }

    public static double[] tilted(double x, double y, double z, double nose, double bank, boolean point) {
        // With no tilt, an unchanged copy is returned.
        if (nose == 0 && bank == 0) {
            return new double[] {x, y, z};
        }
        // Points turn about the pivot; normals are directions and turn about the origin.
        double py = point ? DartShape.PIVOT_Y : 0, pz = point ? DartShape.PIVOT_Z : 0;
        double ly = y - py, lz = z - pz;
        // Bank turns in the x-y plane first, then nose in the y-z plane, both with the angle
        // negated.
        double b = Math.toRadians(-bank), x1 = x * Math.cos(b) - ly * Math.sin(b),
                y1 = x * Math.sin(b) + ly * Math.cos(b);
        double a = Math.toRadians(-nose), y2 = y1 * Math.cos(a) - lz * Math.sin(a),
                z2 = y1 * Math.sin(a) + lz * Math.cos(a);
        return new double[] {x1, y2 + py, z2 + pz};
    }
    public static Way way(double[] mouth, double[] look, JumperFrame frame, Port port) {
        return way(mouth, look, frame, port, 0, 0);
    }

    public static Way way(double[] mouth, double[] look, JumperFrame frame, Port port,
            double bend, double turn) {
        double[][] sn = socket(frame, port);
        double[] socket = sn[0];
        double[] normal = sn[1];
        double[] root = {socket[0] + normal[0] * OUT, socket[1] + normal[1] * OUT,
                socket[2] + normal[2] * OUT};
        double[] to = {root[0] - mouth[0], root[1] - mouth[1], root[2] - mouth[2]};
        // along is the root's distance along the look, with look taken as unit; side is what
        // remains of to.
        double along = to[0] * look[0] + to[1] * look[1] + to[2] * look[2];
        double[] side = {to[0] - look[0] * along, to[1] - look[1] * along, to[2] - look[2] * along};
        double sideLength = Math.sqrt(sq(side[0]) + sq(side[1]) + sq(side[2]));
        // Scales side so that side * lean is LEAN long: a side of 2.0 gives lean 0.175. With no
        // sideways part there is no lean.
        double lean = sideLength < 1e-6 ? 0 : LEAN / sideLength;

        // When the socket faces along the look, climb past the root before
        // turning back to it.
        double rise = RISE;
        if (normal[0] * look[0] + normal[1] * look[1] + normal[2] * look[2] > 0.5) {
            // along + 0.45 puts the first control point 0.45 past the root along the look.
            rise = Math.max(RISE, along + 0.45);
        }

        // The bend is sideways to the line from mouth to root.
        double[] off = {0, 0, 0};
        if (bend != 0) {
            double[] axis = norm(to);
            double[] pa = perpendicular(axis);
            double[] pb = cross(axis, pa);
            // pa and pb are unit vectors perpendicular to the mouth-to-root line, so off is bend
            // long and points where turn says.
            off = new double[] {
                    (pa[0] * Math.cos(turn) + pb[0] * Math.sin(turn)) * bend,
                    (pa[1] * Math.cos(turn) + pb[1] * Math.sin(turn)) * bend,
                    (pa[2] * Math.cos(turn) + pb[2] * Math.sin(turn)) * bend};
        }
        // Built once with the starting rise. The loop below rebuilds with RISE_STEP more each
        // pass, and at RISE_MOST the last way is returned even if it still enters its own block.
        Way way = buildWay(port, mouth, look, socket, normal, root, rise, side, lean, off);

        // Raise the climb until the arc leaves its own block, up to RISE_MOST.
        for (; !leavesItsBlock(way) && rise < RISE_MOST;
                rise += RISE_STEP,
                way = buildWay(port, mouth, look, socket, normal, root, rise, side, lean, off)) {
        }
        return way;
    }

    private static Way buildWay(Port port, double[] mouth, double[] look,
            double[] socket, double[] normal, double[] root, double rise,
            double[] side, double lean, double[] off) {
        double[] c1 = {mouth[0] + look[0] * rise + side[0] * lean + off[0],
                mouth[1] + look[1] * rise + side[1] * lean + off[1],
                mouth[2] + look[2] * rise + side[2] * lean + off[2]};
        // The bend moves the first control point fully and the second by 0.6; mouth and root never
        // move.
        double[] c2 = {root[0] + normal[0] * APPROACH + off[0] * 0.6,
                root[1] + normal[1] * APPROACH + off[1] * 0.6,
                root[2] + normal[2] * APPROACH + off[2] * 0.6};
        double[][] trunk = {mouth.clone(), c1, c2, root.clone()};
        return new Way(port, mouth.clone(), look.clone(), socket, normal, bezier(trunk));
    }

    /**
     * Whether a point lies in the block the cable leaves from: inside the
     * cube around the block centre but off the throat along the look.
     */
    public static boolean inOwnBlock(double[] mouth, double[] look, double x, double y, double z) {
        // The block centre lies MOUTH back from the mouth along the look.
        double dx = x - (mouth[0] - look[0] * MOUTH);
        double dy = y - (mouth[1] - look[1] * MOUTH);
        double dz = z - (mouth[2] - look[2] * MOUTH);
        // Half edge of the cube around the centre.
        double edge = 0.6;
        if (Math.abs(dx) >= edge || Math.abs(dy) >= edge || Math.abs(dz) >= edge) {
            return false;
        }
        double along = dx * look[0] + dy * look[1] + dz * look[2];
        // 0.0225 is THROAT squared, so points within 0.15 of the look axis through the centre are
        // the throat, not the block.
        return sq(dx - look[0] * along) + sq(dy - look[1] * along) + sq(dz - look[2] * along)
                > 0.0225;
    }

    /** Whether no sampled point of the way lies in its own block. */
    static boolean leavesItsBlock(Way way) {
        // Samples about every STEP / 5 = 0.05 of control-point length, never fewer than 8.
        int steps = Math.max(8, (int) Math.ceil(way.length() / (STEP / 5)));
        for (int i = 0; i <= steps; i++) {
            double[] p = way.at(i / (double) steps);
            if (inOwnBlock(way.mouth(), way.look(), p[0], p[1], p[2])) {
                return false;
            }
        }
        return true;
    }

    public static Way route(double[] mouth, double[] look, JumperFrame frame,
            Port port, Solid blocks, Solid hull, Random random) {
        Way plain = way(mouth, look, frame, port);
        // A socket farther than REACH in a straight line is given up before any random draw.
        if (plain.span() > REACH) {
            return null;
        }
        // Two randomly bent arcs first, then the plain one.
        for (int i = 0; i < 2; i++) {
            // Each try draws two numbers from random, so the draw order here fixes which bent arcs
            // are tried.
            Way bent = way(mouth, look, frame, port,
                    BEND * (0.4 + 0.6 * random.nextDouble()),
                    random.nextDouble() * Math.PI * 2);
            if (clear(blocks, hull, bent)) {
                return bent;
            }
        }
        if (clear(blocks, hull, plain)) {
            return plain;
        }

        // The walk also treats the own block as solid.
        Solid solid = (x, y, z) -> blocks.at(x, y, z) || hull.at(x, y, z)
                || inOwnBlock(mouth, look, x, y, z);
        double[] root = plain.root();
        double[] out = {mouth[0] + look[0] * OUT_OF_MOUTH,
                mouth[1] + look[1] * OUT_OF_MOUTH,
                mouth[2] + look[2] * OUT_OF_MOUTH};
        double[] in = {root[0] + plain.normal()[0] * APPROACH,
                root[1] + plain.normal()[1] * APPROACH,
                root[2] + plain.normal()[2] * APPROACH};
        // Both ends of the walk must be free, and the root must be seen
        // from the arrival point, before the search is run.
        if (!TendonPath.clear(solid, out[0], out[1], out[2])
                || !TendonPath.clear(solid, in[0], in[1], in[2])
                || !TendonPath.sees(solid, in, root)) {
            return null;
        }
        // With no walked way, the whole route fails.
        double[][] corners = TendonPath.find(out, in, solid);
        if (corners == null) {
            return null;
        }
        // The mouth and the root are put around the walked corners before smoothing.
        double[][] through = new double[corners.length + 2][];
        through[0] = mouth.clone();
        System.arraycopy(corners, 0, through, 1, corners.length);
        through[through.length - 1] = root;
        Way found = new Way(port, mouth.clone(), look.clone(), plain.socket(),
                plain.normal(), TendonPath.smooth(through));
        // The smoothed path is checked again against the solids.
        return clear(blocks, hull, found) && found.length() <= TendonPath.LONGEST
                ? found : null;
    }

    /** Whether a way is short enough and clear of solids. */
    public static boolean reaches(Way way, Solid blocks, Solid hull) {
        return way.span() <= REACH && clear(blocks, hull, way);
    }

    /** Whether the way leaves its own block and no sample hits blocks or hull. */
    private static boolean clear(Solid blocks, Solid hull, Way way) {
        if (!leavesItsBlock(way)) {
            return false;
        }
        // Sampling starts after the mouth.
        int steps = Math.max(4, (int) Math.ceil(way.length() / STEP));
        // Starts at 1 to skip the mouth. Samples lie at most STEP apart along the control points,
        // with at least 4.
        for (int i = 1; i <= steps; i++) {
            double[] q = way.at(i / (double) steps);
            if (blocks.at(q[0], q[1], q[2]) || hull.at(q[0], q[1], q[2])) {
                return false;
            }
        }
        return true;
    }

    private static double[][] bezier(double[][] c) {
        double rough = TendonPath.dist(c[0], c[1]) + TendonPath.dist(c[1], c[2])
                + TendonPath.dist(c[2], c[3]);
        // Samples lie about 0.12 apart along the control polygon, with at least 8 segments; k = 0
        // and k = n give c[0] and c[3] exactly.
        int n = Math.max(8, (int) Math.ceil(rough / 0.12));
        double[][] out = new double[n + 1][];
        for (int k = 0; k <= n; k++) {
            double t = k / (double) n, a = 1 - t;
            double b0 = a * a * a, b1 = 3 * a * a * t, b2 = 3 * a * t * t, b3 = t * t * t;
            out[k] = new double[] {b0 * c[0][0] + b1 * c[1][0] + b2 * c[2][0] + b3 * c[3][0],
                    b0 * c[0][1] + b1 * c[1][1] + b2 * c[2][1] + b3 * c[3][1],
                    b0 * c[0][2] + b1 * c[1][2] + b2 * c[2][2] + b3 * c[3][2]};
        }
        return out;
    }

    private static double[] norm(double[] a) {
        double l = Math.sqrt(sq(a[0]) + sq(a[1]) + sq(a[2]));
        // A zero vector normalises to straight up instead of dividing by zero.
        return l < 1e-12 ? new double[] {0, 1, 0} : new double[] {a[0] / l, a[1] / l, a[2] / l};
    }

    private static double[] perpendicular(double[] n) {
        // Takes up, or x when n is nearly vertical, and removes its part along n; n is taken as
        // unit.
        double[] a = Math.abs(n[1]) < 0.9 ? new double[] {0, 1, 0} : new double[] {1, 0, 0};
        double d = a[0] * n[0] + a[1] * n[1] + a[2] * n[2];
        return norm(new double[] {a[0] - n[0] * d, a[1] - n[1] * d, a[2] - n[2] * d});
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    // ── where the jumper stands ────────────────────────────────────

    /** The port a body parks itself on: the belly when looking down, else the back. */
    public static Port parksFor(double lookY) {
        return lookY > 0.5 ? Port.BELLY : Port.BACK;
    }

    /**
     * Every heading a body may stand facing. Looking up or down, the four
     * right angles around the squared yaw; on a wall, the heading facing
     * the look and its half turn, the one nearer the yaw first.
     */
    public static double[] headings(double[] look, double yaw) {
        if (Math.abs(look[1]) > 0.5) {
            double h = square(yaw);
            return new double[] {h, wrap(h + 90), wrap(h - 90), wrap(h + 180)};
        }
        // Heading facing the look on a wall; b is its half turn, and a wins a tie.
        double a = Math.toDegrees(Math.atan2(-look[2], -look[0]));
        double b = wrap(a + 180);
        a = wrap(a);
        return Math.abs(wrap(a - yaw)) <= Math.abs(wrap(b - yaw))
                ? new double[] {a, b} : new double[] {b, a};
    }

    /**
     * Where the jumper's centre has to end up so that the named port sits
     * at the socket mouth.
     */
    public static double[] park(double[] mouth, double[] look, Port port, double yaw) {
        double sx = mouth[0], sz = mouth[2];
        // Only on a wall is the standing point moved out from the mouth along the look; the result
        // holds x and z only.
        if (Math.abs(look[1]) <= 0.5) {
            double out = 1.826;
            sx += look[0] * out;
            sz += look[2] * out;
        }
        JumperFrame turn = JumperFrame.of(0, 0, 0, (float) yaw);
        double[] p = port.at;
        return new double[] {sx - turn.worldX(p[0], p[2]), sz - turn.worldZ(p[0], p[2])};
    }

    public record Spot(double x, double z, double yaw, Port port) {
    }

    /** Sideways and lengthwise offsets of the extra spots beside the mouth. */
    private static final double[] BESIDE = {1.3, 1.6, 1.9, 2.2};
    private static final double[] ALONG = {0, -0.8, 0.8};

    /**
     * Every place the jumper may be dropped to stand. The parked spots come
     * first; when looking down, spots beside the mouth on the back port
     * follow, nearest to (fromX, fromZ) first.
     */
    public static List<Spot> spots(double[] mouth, double[] look, double yaw,
            double fromX, double fromZ) {
        List<Spot> out = new ArrayList<>();
        Port first = parksFor(look[1]);
        for (double h : headings(look, yaw)) {
            double[] at = park(mouth, look, first, h);
            out.add(new Spot(at[0], at[1], h, first));
        }
        if (look[1] > 0.5) {
            List<Spot> beside = new ArrayList<>();
            double[] p = Port.BACK.at;
            // 4 headings × 2 sides × 4 BESIDE × 3 ALONG gives 96 spots beside the mouth.
            for (double h : headings(look, yaw)) {
                double r = Math.toRadians(h);
                double noseX = -Math.sin(r), noseZ = Math.cos(r);
                JumperFrame turn = JumperFrame.of(0, 0, 0, (float) h);
                for (int side = -1; side <= 1; side += 2) {
                    for (double d : BESIDE) {
                        for (double s : ALONG) {
                            // (noseZ, -noseX) is the sideways direction and (noseX, noseZ) the
                            // nose, so d goes to either side and s goes along.
                            double sx = mouth[0] + side * noseZ * d + noseX * s;
                            double sz = mouth[2] - side * noseX * d + noseZ * s;
                            beside.add(new Spot(sx - turn.worldX(p[0], p[2]),
                                    sz - turn.worldZ(p[0], p[2]), h, Port.BACK));
                        }
                    }
                }
            }
            // Sorted by squared distance; List.sort is stable, so ties keep heading order.
            beside.sort(Comparator.comparingDouble(
                    spot -> sq(spot.x() - fromX) + sq(spot.z() - fromZ)));
            out.addAll(beside);
        }
        return out;
    }

    /** The nearest right angle to a yaw, wrapped into [-180, 180). */
    static double square(double yaw) {
        // Math.round rounds halves up: yaw 45 gives 90, and yaw -45 gives 0.
        return wrap(Math.round(yaw / 90) * 90.0);
    }

    static double wrap(double a) {
        // Java's % keeps the sign of a, so r starts in (-360, 360) and ends in [-180, 180): 190
        // gives -170, 540 gives -180, and -180 stays.
        double r = a % 360.0;
        if (r >= 180) {
            r -= 360;
        } else if (r < -180) {
            r += 360;
        }
        return r;
    }

    private static double sq(double v) {
        return v * v;
    }
}
