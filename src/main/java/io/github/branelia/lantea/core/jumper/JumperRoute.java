package io.github.branelia.lantea.core.jumper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Solves the course from a resting position and heading to a docking column
 * or through a gate.
 *
 * The airspace around both ends is read once into a JumperSpace. A node
 * lattice of one block spacing is built over that airspace; the start lies
 * off the lattice and is connected to it by direct sight checks. The route is
 * the cheapest path through free lattice nodes by A*, with steps lacking
 * spare room costing more, then pulled tight by straight line sight checks.
 * Each candidate course is simulated before it is returned.
 *
 * Null is returned when the airspace cannot be read within the budget, or
 * when no route is found.
 */
public final class JumperRoute {
    /** Blocks read beyond the bounds on each horizontal side. */
    static final int MARGIN = 20;
    /**
     * Blocks read below the lower end, never under bottom.
     */
    static final int BELOW = 4;
    /**
     * Height read above the top, cut to ceiling and the volume limit.
     */
    static final int CLIMB = 24;
    /**
     * Most blocks one airspace may hold.
     */
    static final int VOLUME_MOST = 400_000;
    /**
     * Cost factor for steps onto nodes without spare room.
     */
    static final double TIGHT = 1.5;
    /** Cost factor for steps onto nodes with a block of spare room. */
    static final double SPARE = 1.0;
    /** Weight on the distance estimate in the search. */
    static final double LEAN = 1.2;
    /**
     * Most nodes the walled-off fill may queue.
     */
    static final int FLOOD_MOST = 16_384;
    /**
     * Farthest an escape point is looked for.
     */
    static final double ESCAPE_MOST = 10.0;
    /**
     * Distance between samples in escapes, room checks along ways and the simulation.
     */
    static final double ESCAPE_STEP = 0.2;
    /**
     * Degrees between room checks while turning in place.
     */
    static final double TURN_STEP = 2.0;
    static final double SQUARED = 0.5;
    /**
     * Nearest a gate line-up goal may lie to the gate.
     */
    static final double LINE_UP_LEAST = 8.0;
    /**
     * Half the ring wall's depth along the normal.
     */
    static final double RING_DEPTH = 0.6;
    /**
     * Half the ring wall's width across the normal.
     */
    static final double RING_ACROSS = 4.0;
    /**
     * Half the surge wall's width across the normal.
     */
    static final double SURGE_ACROSS = 3.0;
    private static final double SQRT2 = Math.sqrt(2);
    private static final double SQRT3 = Math.sqrt(3);

    private final Blocks blocks;
    private final double x;
    private final double y;
    private final double z;
    private final double yaw;
    private final double heading;
    private final double rise;
    private final double half;
    private final double height;
    private final int bottom;
    private final int ceiling;
    private final Budget budget;
    private final JumperBody body;
    /** Boxes starting this far or more above the body never meet it. */
    private final double hull;
    /**
     * Fills a view with the blocks of its airspace.
     */
    @FunctionalInterface
    public interface Blocks {
        void read(JumperSpace space);
    }

    /**
     * Limits on the work of a solve: blocks read, nodes expanded, airspace queries. */
    public static final class Budget {
        private long blocks;
        private int nodes;
        private final int nodesAWay;
        private int asks;

        /** @param blocks how many blocks may be read over the whole solve
         *  @param nodes  how many expansions the search may spend
         *  @param nodesAWay at most this many expansions for a single search
         *  @param asks  how many airspace queries may be made over the whole solve */
        public Budget(long blocks, int nodes, int nodesAWay, int asks) {
            this.blocks = blocks;
            this.nodes = nodes;
            this.nodesAWay = nodesAWay;
            this.asks = asks;
        }

        /**
         * Default budget for a full solve.
         */
        public static Budget look() {
            return new Budget(1_200_000, 40_000, 10_000, 3_000);
        }

        /** Whether anything remains for the search. */
        public boolean left() {
            // A solve needs every kind of budget still positive.
            return blocks > 0 && nodes > 0 && asks > 0;
        }

        long blocks() {
            return blocks;
        }

        int nodes() {
            return nodes;
        }

        int asks() {
            return asks;
        }
    }

    /**
     * @param blocks reads the airspace of a solve
     * @param x the resting x position
     * @param y the resting y position
     * @param z the resting z position
     * @param yaw the resting yaw
     * @param rise how far the start may be lifted
     * @param half the body's half width
     * @param height the body's height
     * @param bottom the lowest y that may be read
     * @param ceiling the highest y that may be read
     * @param budget the work the solve may spend
     */
    public JumperRoute(Blocks blocks, double x, double y, double z, double yaw,
                       double rise, double half, double height, int bottom, int ceiling, Budget budget) {
        this(blocks, x, y, z, yaw, rise, half, height, bottom, ceiling, budget, JumperBody.get(), 3.3344);
    }

    /** As above, for another body than the jumper's, with the height of its hull. */
    public JumperRoute(Blocks blocks, double x, double y, double z, double yaw, double rise, double half,
                       double height, int bottom, int ceiling, Budget budget, JumperBody body, double hull) {
        this.blocks = blocks;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.heading = JumperDocking.square(yaw);
        this.rise = rise;
        this.half = half;
        this.height = height;
        this.bottom = bottom;
        this.ceiling = ceiling;
        this.budget = budget;
        this.body = body;
        this.hull = hull;
    }

    /**
     * The resting yaw squared by {@link JumperDocking#square}.
     */
    public double heading() {
        return heading;
    }

    /** Routes to the column above the given top block. */
    public JumperDocking to(double px, double top, double pz) {
        return to(px, top, pz, heading);
    }

    /** Routes to the column above the given top block, to settle there at the given heading. */
    public JumperDocking to(double px, double top, double pz, double heading) {
        if (!budget.left()) return null;
        // The airspace covers the resting position with its rise and the
        // target column.
        JumperSpace space = space(Math.min(x, px), Math.min(y, top), Math.min(z, pz),
                Math.max(x, px), Math.max(y + rise, top + 1), Math.max(z, pz));
        if (space == null) return null;
        return spending(space, () -> {
            Lattice lattice = new Lattice(space, px, top + 1, pz, heading);
            // Only the first free of these is a goal: the cell above the top block, else the one
            // holding it.
            int[] goals = lattice.first(new int[][]{{0, 0, 0}, {0, -1, 0}});
            return find(space, lattice, goals, heading,
                    (points, turnAt) -> new JumperDocking(px, top, pz, heading, points, turnAt),
                    JumperDocking::settling);
        });
    }

    /**
     * Routes to the line-up in front of the gate, with the ring and, when
     * settling, the surge zone walled off.
     */
    public JumperAutopilot toGate(double ox, double oy, double oz, int nx, int nz,
                        double ringMiddle, int settling, double surgeReach) {
        return toGate(ox, oy, oz, nx, nz, ringMiddle, settling, surgeReach, JumperAutopilot.Hull.JUMPER);
    }

    /** As above, for a craft of the given hull. */
    public JumperAutopilot toGate(double ox, double oy, double oz, int nx, int nz,
                        double ringMiddle, int settling, double surgeReach, JumperAutopilot.Hull shape) {
        if (!budget.left()) return null;
        JumperAutopilot plain = new JumperAutopilot(ox, oy, oz, nx, nz, ringMiddle, settling, surgeReach, shape);
        // Distance of the line-up point in front of the gate.
        double line = Math.max(16.0, settling > 0 ? plain.clearOfSurge() : 0);
        double ax = ox + nx * line;
        double ay = plain.height();
        double az = oz + nz * line;
        double ringTop = oy + 2 * ringMiddle;
        JumperSpace space = space(Math.min(x, Math.min(ax, ox)), Math.min(y, oy), Math.min(z, Math.min(az, oz)),
                Math.max(x, Math.max(ax, ox)), Math.max(y + rise, Math.max(ay, ringTop)),
                Math.max(z, Math.max(az, oz)));
        if (space == null) return null;
        // Walls go in before the lattice is built, so every lazily read node sees them. The ring
        // wall is 1.2 deep and 8 wide around the gate plane.
        wall(space, ox, oz, nx, nz, -RING_DEPTH, RING_DEPTH, RING_ACROSS, oy - 0.5, ringTop + 0.5);
        if (settling > 0) wall(space, ox, oz, nx, nz, 0, surgeReach + 0.5, SURGE_ACROSS, oy, ringTop);
        double facing = plain.heading();
        return spending(space, () -> {
            Lattice approach = new Lattice(space, ax, ay, az, facing);
            // Goals run from the line-up point back toward the gate, stopping LINE_UP_LEAST short
            // of it. For line 16 that is m = 0..8, the nearest goal 8 blocks out.
            int[][] along = new int[(int) Math.floor(line - LINE_UP_LEAST) + 1][];
            for (int m = 0; m < along.length; m++) along[m] = new int[]{-m * nx, 0, -m * nz};
            return find(space, approach, approach.all(along), facing,
                    (points, turnAt) -> new JumperAutopilot(ox, oy, oz, nx, nz, ringMiddle, settling, surgeReach,
                            points, turnAt, shape),
                    course -> !course.leading());
        });
    }

    /** Puts a box into the space, from d0 to d1 along the normal and across to each side. */
    private static void wall(JumperSpace space, double ox, double oz, int nx, int nz,
                             double d0, double d1, double across, double y0, double y1) {
        // For a normal of (1,0) at ox 10 with d0 -0.6, d1 0.6 and across 4, x runs 9.4..10.6 and z
        // oz-4..oz+4. Min and max handle negative normals.
        double xa = ox + nx * d0 - Math.abs(nz) * across;
        double xb = ox + nx * d1 + Math.abs(nz) * across;
        double za = oz + nz * d0 - Math.abs(nx) * across;
        double zb = oz + nz * d1 + Math.abs(nx) * across;
        space.box(Math.min(xa, xb), y0, Math.min(za, zb), Math.max(xa, xb), y1, Math.max(za, zb));
    }

    /** Charges the airspace queries finding made against the solve budget. */
    private <C> C spending(JumperSpace space, Supplier<C> finding) {
        int askedBefore = space.asked();
        try {
            return finding.get();
        } finally {
            // Runs on return and on throw, so every query the finding made is charged once.
            budget.asks -= space.asked() - askedBefore;
        }
    }

    /**
     * The airspace around the given bounds, or null when it is too large or
     * over the block budget: the volume is checked BEFORE a single block is
     * read.
     */
    private JumperSpace space(double lowX, double lowY, double lowZ, double highX, double highY, double highZ) {
        int minX = (int) Math.floor(lowX) - MARGIN;
        int maxX = (int) Math.ceil(highX) + MARGIN;
        int minZ = (int) Math.floor(lowZ) - MARGIN;
        int maxZ = (int) Math.ceil(highZ) + MARGIN;
        int minY = Math.max(bottom, (int) Math.floor(lowY) - BELOW);
        // The top must reach at least least, which lies above highY; CLIMB then asks for up to
        // least + 22, cut to the ceiling.
        int least = (int) Math.ceil(highY + 3.4064) + 2;
        int maxY = Math.min(ceiling, Math.max(least, least - 2 + CLIMB));
        // Horizontal footprint of the read. Both ends at 0..10 in x and z give 50 by 50, so across
        // is 2500.
        long across = (long) (maxX - minX) * (maxZ - minZ);
        // When too tall, height is cut to VOLUME_MOST / across, 160 layers for 2500, but never
        // below least.
        if (across * (maxY - minY) > VOLUME_MOST) {
            maxY = (int) Math.max(Math.min(maxY, least), minY + VOLUME_MOST / across);
        }
        long volume = across * (maxY - minY);
        // Even cut, the read is refused when it is still too big, empty, or more than the block
        // budget left.
        if (maxY <= minY || volume > VOLUME_MOST || volume > budget.blocks) return null;
        // The blocks are charged before reading, so a read that throws has still spent them.
        budget.blocks -= volume;
        JumperSpace space = new JumperSpace(minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ, half, height, body, hull);
        blocks.read(space);
        return space;
    }

    /** The shared core of both solvers: start links (or an escape point),
     *  search, pull, and a simulated check of each course candidate. */
    private <C extends JumperCourse> C find(JumperSpace space, Lattice lattice, int[] goals, double heading,
                                            BiFunction<double[], Integer, C> course,
                                            Predicate<C> arrived) {
        double sy = lifted(space);
        if (goals.length == 0 || !space.room(x, sy, z, yaw)) return null;
        // The turn counts only past half a degree.
        boolean turns = Math.abs(JumperDocking.wrap(heading - yaw)) > SQUARED;
        double[] from = new double[]{x, sy, z};
        double[] out = null;
        // When turning, the start only links into the lattice if the turn
        // fits there; otherwise an escape point is looked for.
        List<double[]> links = turns && !turnsAt(space, heading, x, sy, z) ? List.of() : lattice.links(from);
        if (links.isEmpty()) {
            out = escape(space, lattice, heading, sy, turns);
            if (out == null) return null;
            from = out;
            links = lattice.links(from);
        }
        // The search only runs when a goal can be reached from some link.
        if (links.isEmpty() || lattice.closedOff(goals, links)) return null;
        List<double[]> path = lattice.search(from, links, goals);
        if (path == null) return null;
        List<double[]> tight = lattice.pull(path);
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{x, sy, z});
        if (out != null) points.add(out);
        // The pulled path starts with from, which is already listed as the start or the escape
        // point, so its first point is dropped.
        points.addAll(tight.subList(1, tight.size()));
        // Longer courses are refused.
        if (points.size() > JumperDocking.MOST_POINTS) return null;
        double[] flat = new double[points.size() * 3];
        for (int i = 0; i < points.size(); i++) System.arraycopy(points.get(i), 0, flat, 3 * i, 3);
        // Turn points to try for the course.
        int[] tries = out != null ? new int[]{2}
                : turns ? new int[]{-1, 1} : new int[]{-1};
        for (int turnAt : tries) {
            // A fresh course is built for the return, so the one run through the simulation is not
            // handed back.
            if (flies(space, course.apply(flat, turnAt), sy, arrived)) return course.apply(flat, turnAt);
        }
        return null;
    }

    /** The start height: lifted in steps of 0.1 up to the rise while there is room. */
    private double lifted(JumperSpace space) {
        // Steps of 0.1 gather rounding error: 0.2 + 0.1 is a hair above 0.3. The 1e-9 still lets a
        // rise of 0.3 be reached, and the min caps any overshoot.
        double up = 0;
        while (up + 0.1 <= rise + 1e-9 && space.room(x, y + up + 0.1, z, yaw)) up += 0.1;
        return y + Math.min(up, rise);
    }

    /** Whether the turn from the yaw to the heading has room at the point,
     *  checked every TURN_STEP degrees. */
    private boolean turnsAt(JumperSpace space, double heading, double px, double py, double pz) {
        double turn = JumperDocking.wrap(heading - yaw);
        // Each step is checked at its end, never at the yaw already held. A 45 degree turn gives
        // 23 checks of about 1.96 degrees.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(turn) / TURN_STEP));
        for (int i = 1; i <= steps; i++) {
            if (!space.room(px, py, pz, yaw + turn * i / steps)) return false;
        }
        return true;
    }

    /**
     * Looks for a nearby point along ten directions, in steps of ESCAPE_STEP
     * up to ESCAPE_MOST, that is clear at the heading, allows the turn and
     * links into the lattice. All rays advance together, ring by ring.
     */
    private double[] escape(JumperSpace space, Lattice lattice, double heading, double sy, boolean turns) {
        double nose = Math.toRadians(yaw);
        // The six axis directions, then two pairs of horizontal directions set by the yaw, at
        // right angles to each other.
        double[][] ways = new double[][]{
                {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
                {-Math.sin(nose), 0, Math.cos(nose)}, {Math.sin(nose), 0, -Math.cos(nose)},
                {Math.cos(nose), 0, Math.sin(nose)}, {-Math.cos(nose), 0, -Math.sin(nose)}
        };
        // A ray ends once it has no room or the query budget is spent.
        boolean[] open = new boolean[ways.length];
        Arrays.fill(open, true);
        // The 1e-9 lets the accumulated distance still reach ESCAPE_MOST, 50 rings. The nearest
        // ring wins; within a ring the earlier direction wins.
        for (double far = ESCAPE_STEP; far <= ESCAPE_MOST + 1e-9; far += ESCAPE_STEP) {
            for (int w = 0; w < ways.length; w++) {
                if (!open[w]) continue;
                double ex = x + ways[w][0] * far;
                double ey = sy + ways[w][1] * far;
                double ez = z + ways[w][2] * far;
                // The space's running query count is held against what is left of the ask budget.
                // Once over, every ray closes.
                if (space.asked() > budget.asks || !space.room(ex, ey, ez, yaw)) {
                    open[w] = false;
                    continue;
                }
                if (space.clearAt(ex, ey, ez, heading) && (!turns || turnsAt(space, heading, ex, ey, ez))
                        && !lattice.links(new double[]{ex, ey, ez}).isEmpty()) {
                    return new double[]{ex, ey, ez};
                }
            }
        }
        return null;
    }

    /**
     * Simulates the whole course from the start: every turn and every
     * per-axis move is checked for room in small steps.
     */
    private <C extends JumperCourse> boolean flies(JumperSpace space, C course, double sy,
                                                   Predicate<C> arrived) {
        double cx = x;
        double cy = sy;
        double cz = z;
        double cyaw = yaw;
        double reach = body.reach();
        // A course gets 4000 ticks to finish; running out fails it.
        for (int tick = 0; tick < 4000; tick++) {
            JumperAutopilot.Step step = course.next(cx, cy, cz, cyaw);
            if (step.done() || arrived.test(course)) return true;
            // Running out of queries fails the candidate rather than passing it unchecked.
            if (space.asked() > budget.asks) return false;
            // The turn is split so the arc at reach moves at most ESCAPE_STEP a piece. A 90 degree
            // turn at reach 2 is about 3.14 blocks, 16 pieces; no turn gives none.
            int turns = (int) Math.ceil(Math.abs(Math.toRadians(step.turn())) * reach / ESCAPE_STEP);
            for (int i = 0; i < turns; i++) {
                cyaw += step.turn() / turns;
                if (!space.room(cx, cy, cz, cyaw)) return false;
            }
            double[] at = new double[]{cx, cy, cz};
            // Vertical first, then x, then z, each in pieces of at most ESCAPE_STEP. A diagonal
            // move must be clear along that staircase.
            for (int axis : new int[]{1, 0, 2}) {
                double d = axis == 0 ? step.dx() : axis == 1 ? step.dy() : step.dz();
                int parts = (int) Math.ceil(Math.abs(d) / ESCAPE_STEP);
                for (int i = 0; i < parts; i++) {
                    at[axis] += d / parts;
                    if (!space.room(at[0], at[1], at[2], cyaw)) return false;
                }
            }
            cx = at[0];
            cy = at[1];
            cz = at[2];
        }
        return false;
    }

    /** The octile distance -- 26-connected. */
    private static double octile(double a, double b, double c) {
        double hi = Math.max(a, Math.max(b, c));
        double lo = Math.min(a, Math.min(b, c));
        double mid = a + b + c - hi - lo;
        // The cost of a path of unit steps with no obstacles. For (3,1,2): 3 + 0.414 * 2 + 0.318 *
        // 1 = 4.146, one cube diagonal, one face diagonal, one straight step. Every step costs at
        // least its length, so this never overestimates; LEAN 1.2 gives up the cheapest path for
        // fewer expansions.
        return hi + (SQRT2 - 1) * mid + (SQRT3 - SQRT2) * lo;
    }

    /**
     * The in-view lattice: a three-dimensional grid of one block spacing over
     * the space, offset to the origin, with lazily computed node state.
     */
    private final class Lattice {
        private final JumperSpace space;
        private final double ox;
        private final double oy;
        private final double oz;
        private final double heading;
        private final double[] box;
        private final int i0;
        private final int j0;
        private final int k0;
        private final int ni;
        private final int nj;
        private final int nk;
        private final byte[] state;
        private float[] cost;
        private int[] back;

        Lattice(JumperSpace space, double ox, double oy, double oz, double heading) {
            this.space = space;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.heading = heading;
            // The body's box at the lattice heading, as offsets {minX, minY, minZ, maxX, maxY,
            // maxZ} from a position. Every node is judged at this one heading.
            this.box = space.reach(0, 0, 0, heading);
            this.i0 = (int) Math.ceil(space.minX() - ox);
            this.j0 = (int) Math.ceil(space.minY() - oy);
            this.k0 = (int) Math.ceil(space.minZ() - oz);
            this.ni = (int) Math.floor(space.maxX() - ox) - i0 + 1;
            this.nj = (int) Math.floor(space.maxY() - oy) - j0 + 1;
            this.nk = (int) Math.floor(space.maxZ() - oz) - k0 + 1;
            // Nodes sit at whole offsets from the origin inside the space. The target point is
            // then node (0,0,0) exactly. An axis shorter than one block gives no nodes.
            this.state = new byte[Math.max(0, ni * nj * nk)];
        }

        /**
         * Layout has k fastest, then j, then i; i(), j() and k() invert it. Out of range gives -1.
         */
        private int node(int i, int j, int k) {
            int a = i - i0;
            int b = j - j0;
            int c = k - k0;
            if (a < 0 || b < 0 || c < 0 || a >= ni || b >= nj || c >= nk) return -1;
            return (a * nj + b) * nk + c;
        }

        private int i(int node) {
            return node / (nj * nk) + i0;
        }

        private int j(int node) {
            return node / nk % nj + j0;
        }

        private int k(int node) {
            return node % nk + k0;
        }

        private double[] at(int node) {
            return new double[]{ox + i(node), oy + j(node), oz + k(node)};
        }

        /**
         * State bits fill lazily. CLOSED and FLOODED are never cleared, so a lattice serves one
         * flood and one search.
         */
        private static final byte KNOWN = 1;
        private static final byte FREE = 1 << 1;
        private static final byte SPARE_KNOWN = 1 << 2;
        private static final byte SPARED = 1 << 3;
        private static final byte CLOSED = 1 << 4;
        private static final byte FLOODED = 1 << 5;

        // A node is free when the body fits at it; spared when it fits with
        // a block to spare, which only lowers the step cost.
        private boolean free(int node) {
            byte s = state[node];
            if ((s & KNOWN) == 0) {
                s |= KNOWN;
                if (fits(node, 0)) s |= FREE;
                state[node] = s;
            }
            return (s & FREE) != 0;
        }

        private boolean spared(int node) {
            byte s = state[node];
            if ((s & SPARE_KNOWN) == 0) {
                s |= SPARE_KNOWN;
                if (fits(node, SPARE)) s |= SPARED;
                state[node] = s;
            }
            return (s & SPARED) != 0;
        }

        /**
         * more grows the box on all six sides. SPARE is both this margin in blocks and the cost
         * factor of spared steps, so changing it changes both.
         */
        private boolean fits(int node, double more) {
            double px = ox + i(node);
            double py = oy + j(node);
            double pz = oz + k(node);
            return space.clear(px + box[0] - more, py + box[1] - more, pz + box[2] - more,
                    px + box[3] + more, py + box[4] + more, pz + box[5] + more);
        }

        /** Whether the body's box sweeps clear from a to b, in steps of at most one block. */
        boolean clearWay(double[] a, double[] b) {
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double dz = b[2] - a[2];
            // Each piece moves at most one block per axis, so the box around its two ends covers
            // the sweep. The 1e-9 keeps an exact one-block move to one piece. A dx of 2.5 gives 3
            // pieces.
            int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) - 1e-9));
            for (int s = 0; s < steps; s++) {
                double ax = a[0] + dx * s / steps;
                double ay = a[1] + dy * s / steps;
                double az = a[2] + dz * s / steps;
                double bx = a[0] + dx * (s + 1) / steps;
                double by = a[1] + dy * (s + 1) / steps;
                double bz = a[2] + dz * (s + 1) / steps;
                if (!space.clear(Math.min(ax, bx) + box[0], Math.min(ay, by) + box[1], Math.min(az, bz) + box[2],
                        Math.max(ax, bx) + box[3], Math.max(ay, by) + box[4], Math.max(az, bz) + box[5])) return false;
            }
            return true;
        }

        /** Whether there is room all the way from a to b, sampled every ESCAPE_STEP. */
        private boolean roomWay(double[] a, double[] b) {
            // Only points are sampled here, not the swept box, so this is a weaker test than
            // clearWay.
            double far = Math.sqrt(JumperRoute.sq(b[0] - a[0]) + JumperRoute.sq(b[1] - a[1]) + JumperRoute.sq(b[2] - a[2]));
            int steps = Math.max(1, (int) Math.ceil(far / ESCAPE_STEP));
            for (int s = 1; s <= steps; s++) {
                if (space.asked() > budget.asks || !space.room(a[0] + (b[0] - a[0]) * s / steps,
                        a[1] + (b[1] - a[1]) * s / steps, a[2] + (b[2] - a[2]) * s / steps, heading))
                    return false;
            }
            return true;
        }

        /** The first free offset from a list -- an empty array when none is free
         *  or inside the box read. */
        int[] first(int[][] offsets) {
            for (int[] offset : offsets) {
                int node = node(offset[0], offset[1], offset[2]);
                if (node >= 0 && free(node)) return new int[]{node};
            }
            return new int[0];
        }

        /** All free offsets from a list. */
        int[] all(int[][] offsets) {
            List<Integer> found = new ArrayList<>();
            for (int[] offset : offsets) {
                int node = node(offset[0], offset[1], offset[2]);
                if (node >= 0 && free(node)) found.add(node);
            }
            return found.stream().mapToInt(Integer::intValue).toArray();
        }

        /**
         * The links from a point into the lattice: free nodes of the 4x4x4
         * neighborhood, nearest first, that the body sweeps to clear; failing
         * that, the nearest eight with room along the way. Each link is
         * {node, distance}.
         */
        List<double[]> links(double[] from) {
            // Nodes from floor - 1 to floor + 2 on each axis, 64 at most.
            int ci = (int) Math.floor(from[0] - ox);
            int cj = (int) Math.floor(from[1] - oy);
            int ck = (int) Math.floor(from[2] - oz);
            List<double[]> near = new ArrayList<>();
            for (int i = ci - 1; i <= ci + 2; i++)
                for (int j = cj - 1; j <= cj + 2; j++)
                    for (int k = ck - 1; k <= ck + 2; k++) {
                        int node = node(i, j, k);
                        if (node < 0 || !free(node)) continue;
                        double[] to = at(node);
                        near.add(new double[]{node, Math.sqrt(JumperRoute.sq(to[0] - from[0]) + JumperRoute.sq(to[1] - from[1]) + JumperRoute.sq(to[2] - from[2]))});
                    }
            near.sort(java.util.Comparator.comparingDouble(a -> a[1]));
            List<double[]> links = new ArrayList<>();
            for (double[] candidate : near) {
                if (clearWay(from, at((int) candidate[0]))) links.add(candidate);
            }
            // With no swept link, the eight nearest free nodes are retried with point samples
            // only.
            if (links.isEmpty()) {
                for (int n = 0; n < Math.min(8, near.size()); n++) {
                    if (roomWay(from, at((int) near.get(n)[0]))) links.add(near.get(n));
                }
            }
            return links;
        }

        /**
         * Whether the goals are walled off from the start inside the read box:
         * the fill runs from the goal cells through free nodes, and a start
         * link it meets means they are not. A fill outgrowing FLOOD_MOST
         * counts as not walled off.
         */
        boolean closedOff(int[] goals, List<double[]> links) {
            int[] queue = new int[FLOOD_MOST];
            int head = 0;
            int tail = 0;
            for (int goal : goals) {
                state[goal] |= FLOODED;
                queue[tail++] = goal;
            }
            // The fill is 6-connected. The corner rule makes every 26-step also a chain of face
            // steps, so a link the fill misses cannot be reached by the search either.
            int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            while (head < tail) {
                int node = queue[head++];
                int i = i(node);
                int j = j(node);
                int k = k(node);
                for (int[] side : sides) {
                    int next = node(i + side[0], j + side[1], k + side[2]);
                    if (next < 0 || (state[next] & FLOODED) != 0 || !free(next)) continue;
                    // A full queue returns false, letting the search run rather than wrongly
                    // refusing a route.
                    if (tail == queue.length) return false;
                    state[next] |= FLOODED;
                    queue[tail++] = next;
                }
            }
            for (double[] link : links) {
                if ((state[(int) link[0]] & FLOODED) != 0) return false;
            }
            return true;
        }

        /**
         * A* from the start links to any goal over the 26 steps; steps onto
         * nodes without spare room cost TIGHT per block. Null when no goal is
         * reached within the node budget.
         */
        List<double[]> search(double[] from, List<double[]> links, int[] goals) {
            // Fresh costs and back links each search; unreached nodes stay at infinity.
            int size = state.length;
            cost = new float[size];
            back = new int[size];
            Arrays.fill(cost, Float.POSITIVE_INFINITY);
            Heap open = new Heap();
            int[] gi = new int[goals.length];
            int[] gj = new int[goals.length];
            int[] gk = new int[goals.length];
            for (int g = 0; g < goals.length; g++) {
                gi[g] = i(goals[g]);
                gj[g] = j(goals[g]);
                gk[g] = k(goals[g]);
            }
            for (double[] link : links) {
                int node = (int) link[0];
                // Start links cost their straight distance times the factor of the node they land
                // on.
                float c = (float) (link[1] * (spared(node) ? SPARE : TIGHT));
                if (c < cost[node]) {
                    cost[node] = c;
                    // -1 marks a start link, where way() stops walking back.
                    back[node] = -1;
                    open.push(node, c + (float) (LEAN * guess(node, gi, gj, gk)));
                }
            }
            int[][] steps = Steps.ALL;
            int most = Math.min(JumperRoute.this.budget.nodes, JumperRoute.this.budget.nodesAWay);
            int spent = 0;
            try {
                while (!open.empty()) {
                    int node = open.pop();
                    // Stale heap entries are skipped here; a node is expanded once and never
                    // reopened.
                    if ((state[node] & CLOSED) != 0) continue;
                    state[node] |= CLOSED;
                    // Counted after the stale check, so at most most real expansions are spent.
                    if (++spent > most) return null;
                    for (int goal : goals) {
                        // Goals are tested when popped, not when pushed.
                        if (node == goal) return way(from, node);
                    }
                    int i = i(node);
                    int j = j(node);
                    int k = k(node);
                    for (int[] step : steps) {
                        int next = node(i + step[0], j + step[1], k + step[2]);
                        if (next < 0 || (state[next] & CLOSED) != 0 || !free(next)) continue;
                        if (!crossed(i, j, k, step)) continue;
                        float c = cost[node] + (float) (Steps.length(step) * (spared(next) ? SPARE : TIGHT));
                        if (c < cost[next]) {
                            cost[next] = c;
                            back[next] = node;
                            open.push(next, c + (float) (LEAN * guess(next, gi, gj, gk)));
                        }
                    }
                }
                return null;
            } finally {
                // Charged even when the search returns early or throws.
                JumperRoute.this.budget.nodes -= spent;
            }
        }

        /**
         * The corner-cut rule: for a diagonal step, every intermediate cell
         * between the start and end corner has to be free too.
         */
        private boolean crossed(int i, int j, int k, int[] step) {
            // For step (1,1,0) the cells (1,0,0) and (0,1,0) must be free; for (1,1,1) all six
            // cells between the corners must be.
            int corners = Math.abs(step[0]) + Math.abs(step[1]) + Math.abs(step[2]);
            if (corners == 1) return true;
            for (int a = 0; a <= Math.abs(step[0]); a++)
                for (int b = 0; b <= Math.abs(step[1]); b++)
                    for (int c = 0; c <= Math.abs(step[2]); c++) {
                        if (a + b + c == 0 || a + b + c == corners) continue;
                        int corner = node(i + a * step[0], j + b * step[1], k + c * step[2]);
                        if (corner < 0 || !free(corner)) return false;
                    }
            return true;
        }

        /** Octile distance to the nearest goal. */
        private double guess(int node, int[] gi, int[] gj, int[] gk) {
            double best = Double.POSITIVE_INFINITY;
            int i = i(node);
            int j = j(node);
            int k = k(node);
            for (int g = 0; g < gi.length; g++) {
                best = Math.min(best, octile(Math.abs(i - gi[g]), Math.abs(j - gj[g]), Math.abs(k - gk[g])));
            }
            return best;
        }

        private List<double[]> way(double[] from, int end) {
            List<double[]> way = new ArrayList<>();
            // Gives from, the first link node, and so on to the goal.
            for (int node = end; node >= 0; node = back[node]) {
                way.add(at(node));
            }
            way.add(from);
            Collections.reverse(way);
            return way;
        }

        /** The pull vertex by vertex: each stretch as long as sight allows. */
        List<double[]> pull(List<double[]> way) {
            List<double[]> tight = new ArrayList<>();
            tight.add(way.get(0));
            int to;
            for (int from = 0; from < way.size() - 1; from = to) {
                to = from + 1;
                // The next vertex is always kept without a check, since the path steps to it.
                // Extension stops at the first vertex out of sight, even if a later one is
                // visible.
                while (to + 1 < way.size() && clearWay(way.get(from), way.get(to + 1))) {
                    to++;
                }
                tight.add(way.get(to));
            }
            return tight;
        }
    }

    /** The 26 unit steps, computed once. */
    private static final class Steps {
        static final int[][] ALL = all();

        private static int[][] all() {
            List<int[]> steps = new ArrayList<>();
            for (int a = -1; a <= 1; a++)
                for (int b = -1; b <= 1; b++)
                    for (int c = -1; c <= 1; c++) {
                        if (a != 0 || b != 0 || c != 0) steps.add(new int[]{a, b, c});
                    }
            return steps.toArray(new int[0][]);
        }

        static double length(int[] step) {
            int n = Math.abs(step[0]) + Math.abs(step[1]) + Math.abs(step[2]);
            return n == 1 ? 1 : n == 2 ? SQRT2 : SQRT3;
        }
    }

    /** A flat binary min-heap of nodes keyed by estimated cost. */
    private static final class Heap {
        private int[] nodes = new int[256];
        private float[] keys = new float[256];
        private int size;

        boolean empty() {
            return size == 0;
        }

        void push(int node, float key) {
            if (size == nodes.length) {
                // Doubles when full.
                nodes = Arrays.copyOf(nodes, size * 2);
                keys = Arrays.copyOf(keys, size * 2);
            }
            int at = size++;
            while (at > 0) {
                int up = (at - 1) / 2;
                if (keys[up] <= key) break;
                nodes[at] = nodes[up];
                keys[at] = keys[up];
                at = up;
            }
            nodes[at] = node;
            keys[at] = key;
        }

        int pop() {
            int top = nodes[0];
            // Callers check empty first; a pop on an empty heap is not guarded.
            int node = nodes[--size];
            float key = keys[size];
            int at = 0;
            while (true) {
                int child = 2 * at + 1;
                if (child >= size) break;
                if (child + 1 < size && keys[child + 1] < keys[child]) child++;
                if (keys[child] >= key) break;
                nodes[at] = nodes[child];
                keys[at] = keys[child];
                at = child;
            }
            nodes[at] = node;
            keys[at] = key;
            return top;
        }
    }

    private static double sq(double d) { return d * d; }
}
