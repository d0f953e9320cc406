package io.github.branelia.lantea.core.dart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An offered dart-charger doorway, as two closed rings around a set of points.
 * The <b>opening</b> is the points' convex hull grown slightly outward; the
 * <b>outer</b> ring is the opening grown further. Both are convex, have at most
 * sixteen corners and are in the doorway's local units (0–1). No Minecraft types.
 */
public final class ChargerSockets {

    /** A doorway: the opening ring and the ring around it. */
    public record Socket(double[][] opening, double[][] outer) {}

    /** How far the hull is grown to make the opening, in doorway units. */
    public static final double GAP = 0.004;
    /** How far the opening is grown to make the outer ring, in doorway units. */
    public static final double WALL = 0.045;
    /** Largest hull area offered, as a share of the square face. */
    public static final double MACHINE_SHARE = 0.60;
    /** Side of the square doorway {@link #usual()} offers. */
    public static final double USUAL = 0.375;
    /** Most corners a hull keeps. */
    public static final int MOST_CORNERS = 16;

    private ChargerSockets() {}

    /**
     * The sockets around a set of points (doorway units, 0–1 on each axis), or
     * {@code null} when the region is too small, too large or reaches the
     * door's edge.
     */
    public static Socket around(List<double[]> points) {
        // hull() returns an empty array when fewer than three distinct snapped points remain, and
        // fully collinear input collapses below three corners, so the length test catches both.
        // The area tests rely on the hull being counter-clockwise, which makes its area positive.
        double[][] hull = hull(points);
        if (hull.length < 3
                || area(hull) < 1e-4
                || area(hull) > MACHINE_SHARE) {
            return null;
        }
        // Corners are cut before growing because growing keeps the corner count. This is what
        // holds both rings to MOST_CORNERS.
        hull = fewer(hull, MOST_CORNERS);
        double[][] opening = grown(hull, GAP);
        double[][] outer = grown(opening, WALL);
        // Only the outer ring is checked against the 0–1 square.
        for (double[] p : outer) {
            if (p[0] < 0 || p[0] > 1 || p[1] < 0 || p[1] > 1) {
                return null; // reaches the edge
            }
        }
        return new Socket(opening, outer);
    }

    /** The centred square doorway of side {@link #USUAL}. */
    public static Socket usual() {
        // With USUAL 0.375 this gives lo 0.3125 and hi 0.6875, an area of 0.140625, which passes
        // both area limits.
        double lo = (1 - USUAL) / 2;
        double hi = (1 + USUAL) / 2;
        return around(List.of(new double[] {lo, lo}, new double[] {hi, lo},
                new double[] {hi, hi}, new double[] {lo, hi}));
    }

    /** Convex hull (counter-clockwise), corners snapped to the 1/2048 grid. */
    static double[][] hull(List<double[]> points) {
        var p = new ArrayList<double[]>();
        for (double[] q : points) {
            // Snapping merges points that differ by less than half a grid step. For example,
            // 0.30004 becomes 614/2048, about 0.29980. The duplicate check scans every kept point,
            // so it is quadratic in the input size.
            var r = new double[] {Math.round(q[0] * 2048d) / 2048d, Math.round(q[1] * 2048d) / 2048d};
            if (p.stream().noneMatch(s -> s[0] == r[0] && s[1] == r[1])) {
                p.add(r);
            }
        }
        if (p.size() < 3) {
            return new double[0][];
        }
        // The monotone chain needs the points sorted by x, with ties broken by y.
        p.sort(Comparator.<double[]>comparingDouble(q -> q[0]).thenComparingDouble(q -> q[1]));
        // Two slots per point is enough room for the lower and upper chains together.
        double[][] h = new double[p.size() * 2][];
        int k = 0;
        for (double[] q : p) { // monotone chain
            while (k >= 2 && cross(h[k - 2], h[k - 1], q) <= 1e-12) k--;
            h[k++] = q;
        }
        // low = k + 1 stops the upper chain from popping back into the finished lower chain.
        for (int i = p.size() - 2, low = k + 1; i >= 0; i--) {
            double[] q = p.get(i);
            while (k >= low && cross(h[k - 2], h[k - 1], q) <= 1e-12) k--;
            h[k++] = q;
        }
        // The upper chain ends on the first point again, so the last entry is dropped.
        return Arrays.copyOf(h, Math.max(0, k - 1));
    }

    /**
     * Positive when a, b, c turn counter-clockwise, zero when they are collinear.
     */
    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /** Shoelace area; positive for counter-clockwise. */
    static double area(double[][] poly) {
        double sum = 0;
        for (int i = 0; i < poly.length; i++) {
            double[] a = poly[i];
            double[] b = poly[(i + 1) % poly.length];
            sum += a[0] * b[1] - b[0] * a[1];
        }
        return sum / 2;
    }

    /** Drop the weakest corner until at most {@code most} remain. */
    static double[][] fewer(double[][] poly, int most) {
        var p = new ArrayList<>(Arrays.asList(poly));
        // Each pass removes the corner with the smallest |cross|, meaning the flattest corner or
        // the one with the shortest edges. Ties keep the earliest index.
        while (p.size() > most) {
            int drop = 0;
            double least = Double.MAX_VALUE;
            for (int i = 0; i < p.size(); i++) {
                double turn = Math.abs(cross(p.get((i + p.size() - 1) % p.size()), p.get(i),
                        p.get((i + 1) % p.size())));
                if (turn < least) {
                    least = turn;
                    drop = i;
                }
            }
            p.remove(drop);
        }
        return p.toArray(new double[0][]);
    }

    /**
     * The polygon pushed {@code by} outward, mitred, with each corner's move
     * capped at five times {@code by}.
     */
    static double[][] grown(double[][] poly, double by) {
        int n = poly.length;
        double[][] out = new double[n][];
        for (int i = 0; i < n; i++) {
            double[] prev = poly[(i + n - 1) % n];
            double[] at = poly[i];
            double[] next = poly[(i + 1) % n];
            double[] n1 = normal(prev, at);
            double[] n2 = normal(at, next);
            double bx = n1[0] + n2[0];
            double by2 = n1[1] + n2[1];
            double len = Math.sqrt(bx * bx + by2 * by2);
            // The bisector vanishes when the two edge normals cancel or both are zero. The corner
            // then moves along the previous edge's normal alone.
            if (len < 1e-9) {
                out[i] = new double[] {at[0] + n1[0] * by, at[1] + n1[1] * by};
                continue;
            }
            bx /= len;
            by2 /= len;
            double cos = bx * n1[0] + by2 * n1[1];
            // by / cos is the mitre distance. The 0.2 floor caps it at five times by. A
            // right-angle corner has cos ≈ 0.707, so it moves ≈ 1.414 × by.
            double reach = by / Math.max(cos, 0.2);
            out[i] = new double[] {at[0] + bx * reach, at[1] + by2 * reach};
        }
        return out;
    }

    private static double[] normal(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = Math.sqrt(dx * dx + dy * dy);
        // (dy, -dx) is the right-hand normal, which points outward for a counter-clockwise ring. A
        // zero-length edge gives a zero normal.
        return len < 1e-12 ? new double[] {0, 0} : new double[] {dy / len, -dx / len};
    }
}
