package io.github.branelia.lantea.core.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A tendon route around blocks instead of straight through them.
 *
 * <p>An A* search over a fine 3D grid (all 26 neighbours) finds a route
 * through cells where the dart's hull fits; when no route fits within
 * {@link #LONGEST}, no path is returned.
 */
public final class TendonPath {
    /** Grid edge length: a tendon follows air down to this size. */
    public static final double CELL = 0.25;
    /** Cap on expanded cells. */
    static final int MOST_NODES = 12_000;
    /** Longest route accepted, end to end, in blocks. */
    public static final double LONGEST = 7.0;
    /** Offset of the hull probes around a point. */
    static final double THICK = 0.12;
    /** Point spacing along the smoothed curve. */
    public static final double SPACING = 0.12;
    /** Search box slack around the two ends, in blocks. */
    private static final double MARGIN = 2;

    private TendonPath() {}

    /**
     * Whether the dart's hull fits at a point: the point itself and six
     * probes offset by {@link #THICK} along each axis must all be in air.
     */
    public static boolean clear(DartTendon.Solid solid, double x, double y, double z) {
        // Seven probes: the point and ±THICK along each axis, a cross rather than a box.
        return !solid.at(x, y, z)
                && !solid.at(x + THICK, y, z) && !solid.at(x - THICK, y, z)
                && !solid.at(x, y + THICK, z) && !solid.at(x, y - THICK, z)
                && !solid.at(x, y, z + THICK) && !solid.at(x, y, z - THICK);
    }

    /** A body-wide sightline: every hull probe along the straight way fits. */
    public static boolean sees(DartTendon.Solid solid, double[] a, double[] b) {
        double span = dist(a, b);
        // Probes about every 0.1 block. The endpoints themselves are not probed: a span of 0.35
        // gives 4 steps, probed at a quarter, half and three quarters.
        int steps = Math.max(1, (int) Math.ceil(span / 0.1));
        for (int s = 1; s < steps; s++) {
            double t = (double) s / steps;
            if (!clear(solid,
                    a[0] + (b[0] - a[0]) * t,
                    a[1] + (b[1] - a[1]) * t,
                    a[2] + (b[2] - a[2]) * t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shortest route from {@code from} to {@code to}, reduced to the
     * waypoints needed for clear sightlines, or {@code null} when none fits
     * within {@link #LONGEST} and the search budget. The goal cell counts as
     * free even when it is blocked.
     */
    public static double[][] find(double[] from, double[] to, DartTendon.Solid solid) {
        double ox = Math.min(from[0], to[0]) - MARGIN;
        double oy = Math.min(from[1], to[1]) - MARGIN;
        double oz = Math.min(from[2], to[2]) - MARGIN;
        // Span plus margin on both sides, plus one so the far edge has a cell. Example: ends 3
        // blocks apart give (3+4)/0.25 = 28, so 29 cells.
        int nx = (int) Math.ceil((Math.abs(from[0] - to[0]) + 2 * MARGIN) / CELL) + 1;
        int ny = (int) Math.ceil((Math.abs(from[1] - to[1]) + 2 * MARGIN) / CELL) + 1;
        int nz = (int) Math.ceil((Math.abs(from[2] - to[2]) + 2 * MARGIN) / CELL) + 1;
        // The origin sits MARGIN below the lower end, so both rounded end cells fall inside the
        // grid.
        int[] start = {cell(from[0], ox), cell(from[1], oy), cell(from[2], oz)};
        int[] goal = {cell(to[0], ox), cell(to[1], oy), cell(to[2], oz)};

        Map<Long, Node> seen = new HashMap<>();
        // Caches clear() per cell, so each cell is probed at most once per search. The start cell
        // is never tested.
        Map<Long, Boolean> free = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((p, q) -> Double.compare(p.f, q.f));
        Node first = new Node(start[0], start[1], start[2], 0, h(start, goal), null);
        seen.put(key(start[0], start[1], start[2]), first);
        open.add(first);

        Node found = null;
        int looked = 0;
        // Stale entries skipped below still count against the budget.
        while (!open.isEmpty() && looked++ < MOST_NODES) {
            Node at = open.poll();
            if (at.closed) {
                // Cheaper routes add a new queue entry instead of updating the old one, so
                // outdated entries are skipped here.
                continue; // a cheaper road met this cell already
            }
            at.closed = true;
            if (at.i == goal[0] && at.j == goal[1] && at.k == goal[2]) {
                found = at;
                break;
            }
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    for (int dk = -1; dk <= 1; dk++) {
                        if (di == 0 && dj == 0 && dk == 0) {
                            continue;
                        }
                        int i = at.i + di;
                        int j = at.j + dj;
                        int k = at.k + dk;
                        if (i < 0 || j < 0 || k < 0 || i >= nx || j >= ny || k >= nz) {
                            continue;
                        }
                        long id = key(i, j, k);
                        // The goal may sit inside blocks; its cell is always allowed.
                        boolean edge = i == goal[0] && j == goal[1] && k == goal[2];
                        if (!edge && !free.computeIfAbsent(id,
                                c -> clear(solid,
                                        ox + i * CELL, oy + j * CELL, oz + k * CELL))) {
                            continue;
                        }
                        // Straight, edge-diagonal and corner-diagonal steps cost 0.25, about 0.354
                        // and about 0.433 blocks.
                        double g = at.g + CELL * Math.sqrt(di * di + dj * dj + dk * dk);
                        // 7 blocks is 28 straight cells. Anything longer is never queued.
                        if (g > LONGEST) {
                            continue;
                        }
                        Node seenNode = seen.get(id);
                        // The tolerance keeps equal-cost routes from being queued again.
                        if (seenNode == null || g < seenNode.g - 1e-9) {
                            Node next = new Node(i, j, k, g, g + h(new int[]{i, j, k}, goal), at);
                            seen.put(id, next);
                            open.add(next);
                        }
                    }
                }
            }
        }
        if (found == null) {
            return null;
        }
        List<double[]> cells = new ArrayList<>();
        for (Node n = found; n != null; n = n.from) {
            cells.add(0, new double[]{ox + n.i * CELL, oy + n.j * CELL, oz + n.k * CELL});
        }
        // The ends are the exact requested points, not their grid cells.
        cells.set(0, from.clone());
        cells.set(cells.size() - 1, to.clone());
        // String pulling: from each kept waypoint, jump to the farthest cell
        // still in clear sight.
        List<double[]> tight = new ArrayList<>();
        tight.add(cells.get(0));
        int a = 0;
        while (a < cells.size() - 1) {
            int b = cells.size() - 1;
            // Never steps below a+1, so the next cell is taken even without clear sight, and the
            // loop always advances.
            while (b > a + 1 && !sees(solid, cells.get(a), cells.get(b))) {
                b--;
            }
            tight.add(cells.get(b));
            a = b;
        }
        return tight.toArray(new double[0][]);
    }

    /**
     * Resamples the waypoints along a Catmull–Rom spline, about
     * {@link #SPACING} apart.
     */
    public static double[][] smooth(double[][] through) {
        if (through.length < 2) {
            return through.clone();
        }
        List<double[]> out = new ArrayList<>();
        for (int s = 0; s < through.length - 1; s++) {
            // At the ends the waypoint doubles as its own missing neighbour.
            double[] p0 = through[Math.max(0, s - 1)];
            double[] p1 = through[s];
            double[] p2 = through[s + 1];
            double[] p3 = through[Math.min(through.length - 1, s + 2)];
            int steps = Math.max(1, (int) Math.ceil(dist(p1, p2) / SPACING));
            // Each segment stops short of p2, which opens the next segment. The last waypoint is
            // appended once after the loop.
            for (int t = 0; t < steps; t++) {
                out.add(catmull(p0, p1, p2, p3, (double) t / steps));
            }
        }
        out.add(through[through.length - 1].clone());
        return out.toArray(new double[0][]);
    }

    /** Catmull–Rom: the curve runs THROUGH every waypoint, corners included. */
    static double[] catmull(double[] p0, double[] p1, double[] p2, double[] p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        double[] p = new double[3];
        for (int a = 0; a < 3; a++) {
            // At t = 0 this gives p1 and at t = 1 p2, so every waypoint lies on the curve.
            p[a] = 0.5 * (2 * p1[a]
                    + (-p0[a] + p2[a]) * t
                    + (2 * p0[a] - 5 * p1[a] + 4 * p2[a] - p3[a]) * t2
                    + (-p0[a] + 3 * p1[a] - 3 * p2[a] + p3[a]) * t3);
        }
        return p;
    }

    private static final class Node {
        final int i, j, k;
        final double g, f;
        final Node from;
        boolean closed;

        Node(int i, int j, int k, double g, double f, Node from) {
            this.i = i;
            this.j = j;
            this.k = k;
            this.g = g;
            this.f = f;
            this.from = from;
        }
    }

    private static int cell(double v, double origin) {
        return (int) Math.round((v - origin) / CELL);
    }

    private static long key(int i, int j, int k) {
        // 20 bits per axis. Indices are non-negative here, and keys stay distinct while each is
        // below 2^20.
        return ((long) i << 40) | ((long) j << 20) | k;
    }

    /** Euclidean grid distance in blocks, matching the move cost. */
    private static double h(int[] a, int[] b) {
        // A straight-line distance never exceeds any grid route's cost. So the first time the goal
        // is polled, its route is the shortest the search can find.
        double di = a[0] - b[0];
        double dj = a[1] - b[1];
        double dk = a[2] - b[2];
        return CELL * Math.sqrt(di * di + dj * dj + dk * dk);
    }

    static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0])
                + (a[1] - b[1]) * (a[1] - b[1])
                + (a[2] - b[2]) * (a[2] - b[2]));
    }
}
