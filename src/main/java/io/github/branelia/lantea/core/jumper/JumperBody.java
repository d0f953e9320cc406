package io.github.branelia.lantea.core.jumper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The jumper's solid shape, read from a column table: for each cell of a hull-local x/z grid,
 * the solid height spans in that column. The hatch, when present, is a separate panel in the
 * same hull-local space, turned by the ramp about its hinge.
 */
public final class JumperBody {

    /** Half-width of the standing box used for clearance queries. */
    static final double STAND_HALF = 0.36;
    /** Probe height over the floor when looking for a standing place. */
    static final double FLOOR_REACH = 0.3;
    static final double STAND_HEIGHT = 1.85;

    /** Ray-march step in blocks. */
    private static final double MARCH = 0.02;

    /** Tolerance for box contact against the body. */
    private static final double TOUCH = 0.0001;
    /** How far a floor top may sit below / above a point still counting as holding it. */
    static final double HOLD_BELOW = 0.35;
    static final double HOLD_ABOVE = 0.05;

    /**
     * Where (and how far out) a ray meets the body, in hull-local coordinates; {@code hatch}
     * tells whether it met the hatch panel.
     */
    public record Hit(double x, double y, double z, double distance, boolean hatch) { }

    private final double cell;
    private final double x0;
    private final int nx;
    private final double z0;
    private final int nz;
    /** Per column: ascending min/max pairs (a column can hold a floor and a roof). */
    private final double[][] columns;
    private final boolean withHatch;

    private JumperBody(double cell, double x0, int nx, double z0, int nz, double[][] columns,
                       boolean withHatch) {
        this.cell = cell;
        this.x0 = x0;
        this.nx = nx;
        this.z0 = z0;
        this.nz = nz;
        this.columns = columns;
        this.withHatch = withHatch;
        double maxY = 0.0;
        for (double[] column : columns) {
            // Odd indices hold span tops, so this is the highest top. The height is 0 when there
            // are no spans.
            for (int i = 1; i < column.length; i += 2) maxY = Math.max(maxY, column[i]);
        }
        // With the hatch, the body reaches the cabin's fixed top; otherwise its highest span.
        height = withHatch ? 3.3344 : maxY;
     }

    private final double height;

    private static final java.util.concurrent.ConcurrentMap<String, JumperBody> LOADED =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Loads and caches a hatchless body from a resource path. */
    public static JumperBody load(String which) {
        // Each path is parsed once. If parsing throws, nothing is cached and the next call tries
        // again.
        return LOADED.computeIfAbsent(which, w -> {
            var in = JumperBody.class.getResourceAsStream(w);
            if (in == null) throw new IllegalStateException("missing " + w);
            try (java.io.Reader r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
                // Bodies from load() never have the hatch and live in a separate cache from get().
                return parse(r, false);
            } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        });
    }

    private static final String RESOURCE = "/assets/lantea/puddle_jumper/solid.txt";

    private static volatile JumperBody shared;

    /** The shared body with its hatch, loaded once. */
    public static JumperBody get() {
        // Double-checked locking: the volatile read skips the lock once the body is set, and the
        // second read inside the lock stops two threads from parsing.
        var loaded = shared;
        if (loaded == null) {
            synchronized (JumperBody.class) {
                loaded = shared;
                if (loaded == null) {
                    var in = JumperBody.class.getResourceAsStream(RESOURCE);
                    if (in == null) throw new IllegalStateException("missing " + RESOURCE);
                    try (java.io.Reader r = new java.io.InputStreamReader(in,
                            java.nio.charset.StandardCharsets.UTF_8)) {
                        loaded = parse(r);
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                    // The body is published only after parsing succeeds, so a failed load leaves
                    // it null for a later retry.
                    shared = loaded;
                }
            }
        }
        return loaded;
    }

    static JumperBody parse(Reader input) throws IOException {
        return parse(input, true);
    }

    static JumperBody parse(Reader input, boolean withHatch) throws IOException {
        var reader = new BufferedReader(input);
        var lines = new java.util.ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines starting with "#" are dropped before indexing, so the header is the first
            // three remaining lines. A blank line is kept and reads as an empty column.
            if (!line.startsWith("#")) lines.add(line.trim());
        }
        double cell = Double.parseDouble(lines.get(0).split(" ")[1]);
        var mins = lines.get(1).split(" ");
        var maxs = lines.get(2).split(" ");
        int nx = Integer.parseInt(mins[2]);
        int nz = Integer.parseInt(maxs[2]);
        // Columns are row-major by z: index iz * nx + ix.
        var columns = new double[nx * nz][];
        for (int i = 0; i < columns.length; i++) {
            // Missing trailing rows are empty columns.
            String row = 3 + i < lines.size() ? lines.get(3 + i) : "";
            columns[i] = row.isEmpty()
                    ? NONE
                    : java.util.Arrays.stream(row.split(" ")).mapToDouble(Double::parseDouble).toArray();
        }
        return new JumperBody(cell, Double.parseDouble(mins[1]), nx, Double.parseDouble(maxs[1]), nz, columns, withHatch);
    }

    private static final double[] NONE = new double[0];

    /** The solid spans over a hull-local column, lowest first (may be empty). */
    public double[] hull(double ex, double ez) {
        // Math.floor keeps negative offsets in the lower cell. Any point off the grid has no
        // spans.
        int ix = (int) Math.floor((ex - x0) / cell);
        int iz = (int) Math.floor((ez - z0) / cell);
        return ix < 0 || iz < 0 || ix >= nx || iz >= nz ? NONE : columns[iz * nx + ix];
    }

    /**
     * The hatch panel's span over a hull-local column: the ramp outline turned about its hinge
     * by {@code t} times the full swing (0 = shut), cut at this z.
     */
    public double[] hatch(double ex, double ez, double t) {
        // The panel exists only within 1.25 of the centreline in x.
        if (!withHatch || Math.abs(ex) > JumperShape.RAMP_HALF_WIDTH) return NONE;
        // t = 1 gives the full swing. t is not clamped.
        double rad = Math.toRadians(JumperShape.RAMP_OPEN_DEGREES * t);
        double co = Math.cos(rad), si = Math.sin(rad);
        double[] outline = JumperShape.RAMP_OUTLINE;
        final int n = outline.length / 2;
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Each outline point (y, z) is rotated by the swing and placed at the hinge (0.3146,
            // 4.5423).
            double ay = 0.3146 + outline[2 * i] * co - outline[2 * i + 1] * si;
            double az = 4.5423 + outline[2 * i] * si + outline[2 * i + 1] * co;
            double by = 0.3146 + outline[2 * j] * co - outline[2 * j + 1] * si;
            double bz = 4.5423 + outline[2 * j] * si + outline[2 * j + 1] * co;
            // An edge counts only if its ends straddle or touch ez. An edge at constant z counts
            // only when it lies exactly at ez.
            if ((az - ez) * (bz - ez) > 0 || (az == bz && az != ez)) continue; // edge misses this z
            double s = az == bz ? 0.0 : (ez - az) / (bz - az);
            double py = ay + (by - ay) * s;
            // All crossings fold into one span from the lowest to the highest, so any gap between
            // crossings reads as solid.
            lo = Math.min(lo, az == bz ? Math.min(ay, by) : py);
            hi = Math.max(hi, az == bz ? Math.max(ay, by) : py);
        }
        return lo <= hi ? new double[] {lo, hi} : NONE;
    }

    /** Everything solid over a column: the hull's spans plus the hatch panel's. */
    public double[] spans(double ex, double ez, double t) {
        double[] skin = hull(ex, ez);
        double[] panel = hatch(ex, ez, t);
        if (panel.length == 0) return skin;
        // The panel's span is appended after the hull's, so the result is not ordered by height.
        // Callers only pair entries two by two.
        double[] out = java.util.Arrays.copyOf(skin, skin.length + 2);
        out[skin.length] = panel[0];
        out[skin.length + 1] = panel[1];
        return out;
    }

    /** Whether a point is inside hull or panel. */
    public boolean solid(double ex, double y, double ez, double t) {
        return within(hull(ex, ez), y) || within(hatch(ex, ez, t), y);
    }

    private static boolean within(double[] faces, double y) {
        for (int i = 0; i + 1 < faces.length; i += 2) {
            if (faces[i] <= y && y <= faces[i + 1]) return true;
        }
        return false;
    }

    /**
     * Marches a ray (hull-local frame) for the first contact with hull or hatch, or null when
     * none lies within reach or the direction is zero.
     */
    public Hit raycast(double ox, double oy, double oz, double dx, double dy, double dz,
                       double reach, double t) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) return null;
        dx /= length;
        dy /= length;
        dz /= length;
        // Contacts are found on 0.02-step samples, so distances are multiples of MARCH. The hull
        // is checked before the hatch at each sample.
        for (double s = 0; s <= reach; s += MARCH) {
            double px = ox + dx * s;
            double py = oy + dy * s;
            double pz = oz + dz * s;
            if (within(hull(px, pz), py)) return new Hit(px, py, pz, s, false);
            if (within(hatch(px, pz, t), py)) return new Hit(px, py, pz, s, true);
        }
        return null;
    }

    /** The body's z extent with the hatch shut. */
    public double front() {
        // bounds() order is min x, max x, min z, max z, so front is the smallest z and back the
        // largest.
        return extent()[2];
    }

    public double back() {
        return extent()[3];
    }

    private double[] extent() {
        // Concurrent first calls may each compute the bounds. Every result is equal, so any of
        // them may be the one kept.
        double[] e = extent;
        if (e == null) {
            e = bounds();
            extent = e;
        }
        return e;
    }

    private volatile double[] extent;

    /** Horizontal reach of the farthest grid corner from the origin. */
    public double reach() {
        double far = 0;
        // This uses the grid's corners, not its solid cells.
        for (double x : new double[] {x0, x0 + nx * cell}) {
            for (double z : new double[] {z0, z0 + nz * cell}) far = Math.max(far, Math.hypot(x, z));
        }
        return far;
    }

    /**
     * World boxes for the body and the pods, sampled every {@code sampling} along x and z: six
     * values (min x, y, z, max x, y, z) per solid span.
     *
     * @param out how far out the pods are
     */
    public double[] boxes(JumperFrame frame, double t, double out, double sampling) {
        // The x sweep is symmetric about 0 and widened to cover the pods when they are solid.
        double reach = Math.max(Math.abs(x0), Math.abs(x0 + nx * cell));
        if (JumperPods.solid(out)) reach = Math.max(reach, JumperPods.reach(out));
        // Room for 64 boxes, doubled when full and trimmed to size at the end.
        double[] result = new double[6 * 64];
        int n = 0;
        // Cell-centre samples.
        for (double iz = z0 + sampling / 2; iz < z0 + nz * cell; iz += sampling) {
            for (double ix = -reach + sampling / 2; ix < reach; ix += sampling) {
                double[] faces = spans(ix, iz, t);
                double[] pod = JumperPods.spans(ix, iz, out);
                if (faces.length == 0 && pod.length == 0) continue;
                // The world footprint of the sampled cell's four corners.
                double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
                double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
                // The box is the axis-aligned hull of the turned cell's corners, so a rotated
                // frame gives wider, overlapping boxes.
                for (double dx : new double[] {-sampling / 2, sampling / 2}) {
                    for (double dz : new double[] {-sampling / 2, sampling / 2}) {
                        minX = Math.min(minX, frame.worldX(ix + dx, iz + dz));
                        maxX = Math.max(maxX, frame.worldX(ix + dx, iz + dz));
                        minZ = Math.min(minZ, frame.worldZ(ix + dx, iz + dz));
                        maxZ = Math.max(maxZ, frame.worldZ(ix + dx, iz + dz));
                    }
                }
                for (double[] slab : new double[][] {faces, pod}) {
                    for (int i = 0; i + 1 < slab.length; i += 2) {
                        if (n + 6 > result.length) {
                            result = java.util.Arrays.copyOf(result, result.length * 2);
                        }
                        result[n++] = minX;
                        result[n++] = frame.worldY(slab[i]);
                        result[n++] = minZ;
                        result[n++] = maxX;
                        result[n++] = frame.worldY(slab[i + 1]);
                        result[n++] = maxZ;
                    }
                }
            }
        }
        return java.util.Arrays.copyOf(result, n);
    }

    /** Bounds with the hatch shut: min x, max x, min z, max z, max y. */
    public double[] bounds() {
        var all = shut();
        double[] bounds = new double[] {
            Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
            0};
        for (int cz = 0; cz < nz; cz++) {
            for (int cx = 0; cx < nx; cx++) {
                double[] faces = all[cz * nx + cx];
                if (faces.length == 0) continue;
                bounds[0] = Math.min(bounds[0], x0 + cx * cell);
                bounds[1] = Math.max(bounds[1], x0 + (cx + 1) * cell);
                bounds[2] = Math.min(bounds[2], z0 + cz * cell);
                bounds[3] = Math.max(bounds[3], z0 + (cz + 1) * cell);
                for (int i = 1; i < faces.length; i += 2) {
                    bounds[4] = Math.max(bounds[4], faces[i]);
                }
            }
        }
        return bounds;
    }

    private volatile double[][] shut;

    /** Every column's spans with the hatch shut, sampled at the cell centres and cached. */
    private double[][] shut() {
        double[][] all = shut;
        if (all == null) {
            all = new double[columns.length][];
            for (int cz = 0; cz < nz; cz++) {
                for (int cx = 0; cx < nx; cx++) {
                    // Columns are sampled at their centres with t = 0, so the shut hatch is
                    // included.
                    all[cz * nx + cx] = spans(x0 + (cx + 0.5) * cell, z0 + (cz + 0.5) * cell, 0);
                }
            }
            shut = all;
        }
        return all;
    }

    /**
     * Points through the shut body: each span of each column split into pieces no taller than
     * {@code sampling}, one (x, y, z) point at each piece's middle.
     */
    public double[] samples(double sampling) {
        // Cached per sampling.
        return sampled.computeIfAbsent(sampling, s -> {
        // Results are cached per exact sampling value, so every distinct double builds and keeps
        // its own array.
        var all = shut();
        double[] result = new double[64 * 4];
        int n = 0;
        for (int cz = 0; cz < nz; cz++) {
            for (int cx = 0; cx < nx; cx++) {
                double[] faces = all[cz * nx + cx];
                double x = x0 + (cx + 0.5) * cell;
                double z = z0 + (cz + 0.5) * cell;
                for (int i = 0; i + 1 < faces.length; i += 2) {
                    // A span 1.0 high at sampling 0.3 splits into ceil(3.33) = 4 pieces. A
                    // zero-height span still yields one point.
                    int lanes = Math.max(1, (int) Math.ceil((faces[i + 1] - faces[i]) / sampling));
                    for (int k = 0; k < lanes; k++) {
                        if (n + 3 > result.length) result = java.util.Arrays.copyOf(result, result.length * 2);
                        double y = faces[i] + (faces[i + 1] - faces[i]) * (k + 0.5) / lanes;
                        result[n++] = x;
                        result[n++] = y;
                        result[n++] = z;
                    }
                }
            }
        }
        return java.util.Arrays.copyOf(result, n);
        });
    }

    private final java.util.Map<Double, double[]> sampled = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether a world box meets the shut body. */
    public boolean meets(JumperFrame frame, double minX, double minY, double minZ,
                         double maxX, double maxY, double maxZ) {
        // Hull-local heights are turned into world heights by adding the world y of local 0.
        double floor = frame.worldY(0);
        // A box entirely above or below the body can't touch it.
        if (maxY <= floor + TOUCH || minY >= floor + height - TOUCH) return false;
        // The box grown by half a cell, mapped into the local frame to bound the candidate cells.
        double reachMinX = minX - cell / 2, reachMaxX = maxX + cell / 2;
        // The grown box's corners are mapped to local space, and the min and max give the range of
        // cells to scan.
        double reachMinZ = minZ - cell / 2, reachMaxZ = maxZ + cell / 2;
        double minProj = Double.POSITIVE_INFINITY, maxProj = Double.NEGATIVE_INFINITY;
        double minDepth = Double.POSITIVE_INFINITY, maxDepth = Double.NEGATIVE_INFINITY;
        for (double x : new double[] {reachMinX, reachMaxX}) {
            for (double z : new double[] {reachMinZ, reachMaxZ}) {
                minProj = Math.min(minProj, frame.localX(x, z));
                maxProj = Math.max(maxProj, frame.localX(x, z));
                minDepth = Math.min(minDepth, frame.localZ(x, z));
                maxDepth = Math.max(maxDepth, frame.localZ(x, z));
            }
        }
        // The cell range is clamped to the grid. A box off the grid gives start > end and scans
        // nothing.
        int startX = Math.max(0, (int) Math.floor((minProj - x0) / cell));
        int endX = Math.min(nx - 1, (int) Math.floor((maxProj - x0) / cell));
        int startZ = Math.max(0, (int) Math.floor((minDepth - z0) / cell));
        int endZ = Math.min(nz - 1, (int) Math.floor((maxDepth - z0) / cell));
        var all = shut();
        for (int cz = startZ; cz <= endZ; cz++) {
            for (int cx = startX; cx <= endX; cx++) {
                double[] faces = all[cz * nx + cx];
                if (faces.length == 0) continue;
                double lx = x0 + (cx + 0.5) * cell, lz = z0 + (cz + 0.5) * cell;
                double worldX = frame.worldX(lx, lz), worldZ = frame.worldZ(lx, lz);
                // Only cells whose centre lies in the grown box count.
                if (worldX < reachMinX || worldX > reachMaxX || worldZ < reachMinZ || worldZ > reachMaxZ) {
                    // The cell range is a local bounding box of a turned box, so cells outside the
                    // world box are skipped here.
                    continue;
                }
                for (int i = 0; i + 1 < faces.length; i += 2) {
                    // Overlap must exceed TOUCH on both ends, so a box resting on a top or under a
                    // bottom does not meet.
                    if (floor + faces[i] < maxY - TOUCH && floor + faces[i + 1] > minY + TOUCH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether any span top lies between {@link #HOLD_BELOW} below and {@link #HOLD_ABOVE} above
     * the foot.
     */
    public boolean holds(double localX, double footLocalY, double localZ, double t) {
        double[] faces = spans(localX, localZ, t);
        for (int i = 0; i + 1 < faces.length; i += 2) {
            // Only tops are tested: a foot at 1.0 is held by any top in [0.65, 1.05].
            if (faces[i + 1] >= footLocalY - HOLD_BELOW && faces[i + 1] <= footLocalY + HOLD_ABOVE) {
                return true;
            }
        }
        return false;
    }

    /** The interior's box, in hull coordinates. */
    public static boolean inside(double ex, double y, double ez) {
        // The rear bound 4.5423 is the hatch hinge's z and the top 3.3344 the hatched body's
        // height.
        return Math.abs(ex) < 2.17085
                && ez > -5.0
                && ez < 4.5423
                && y > -0.5
                && y < 3.3344;
    }

    /** The interior, or, with the hatch open, anywhere past the hatch within the interior's width. */
    public static boolean seatsInReach(double ex, double y, double ez, boolean open) {
        // && binds tighter than ||, so the open-hatch clause needs both the width and the z
        // condition.
        return inside(ex, y, ez)
                || open && Math.abs(ex) < 2.17085
                && ez >= 4.5423;
    }

    /**
     * The cabin alone: {@link #inside}, with the hatch shut, a floor below, a roof above and no
     * solid at y.
     */
    public boolean cabin(double ex, double y, double ez) {
        if (!inside(ex, y, ez)) return false;
        double[] faces = spans(ex, ez, 0.0);
        boolean below = false;
        boolean above = false;
        for (int i = 0; i + 1 < faces.length; i += 2) {
            // Each span is classed on its own: a top within HOLD_ABOVE above y is floor, a bottom
            // above y is roof, and anything else covers y.
            if (faces[i + 1] <= y + HOLD_ABOVE) below = true;
            else if (faces[i] > y) {
                above = true;
            } else {
                return false; // a solid band at y: a wall, not the cabin.
            }
        }
        return below && above;
    }

    /** The place nearest (aimX, aimZ), on the cell grid within 13 cells, where a standing box
        fits on a floor at least 0.25 high; null if none. */
    public double[] standNear(double aimX, double aimZ, double t) {
        // The search spans a 27 x 27 grid of candidates, one cell apart, centred on the aim.
        double step = cell;
        int span = 13;
        double bestSq = Double.POSITIVE_INFINITY;
        double[] best = null;
        for (int i = -span; i <= span; i++) {
            for (int k = -span; k <= span; k++) {
                double x = aimX + i * step;
                double z = aimZ + k * step;
                double sq = (x - aimX) * (x - aimX) + (z - aimZ) * (z - aimZ);
                // Candidates no nearer than the best are skipped, so on a tie the first one found
                // is kept.
                if (sq >= bestSq || !inside(x, FLOOR_REACH, z)) continue;
                double floor = floor(x, z, t);
                // This also rejects columns with no floor, which report negative infinity.
                if (floor < 0.25) continue;
                if (!roomOver(x, floor, z, t)) continue;
                bestSq = sq;
                best = new double[] {x, floor, z};
            }
        }
        return best;
    }

    /** The highest span top at or below 0.6 over a column. */
    private double floor(double localX, double localZ, double t) {
        double[] faces = spans(localX, localZ, t);
        double top = Double.NEGATIVE_INFINITY;
        for (int i = 0; i + 1 < faces.length; i += 2) {
            // Only tops at or below 0.6 count, so roofs and high shelves are never taken as the
            // floor.
            if (faces[i + 1] <= 0.6) top = Math.max(top, faces[i + 1]);
        }
        return top;
    }

    /** Whether no span enters the standing box over the floor, probed on a grid across its footprint. */
    private boolean roomOver(double localX, double floorY, double localZ, double t) {
        double quarter = 0.12;
        // The steps are -0.36, -0.24, ..., 0.36, giving 7 per axis. The 1e-9 keeps 0.36 despite
        // rounding drift.
        for (double u = -STAND_HALF; u <= STAND_HALF + 1e-9; u += quarter) {
            for (double v = -STAND_HALF; v <= STAND_HALF + 1e-9; v += quarter) {
                double[] faces = spans(localX + u, localZ + v, t);
                for (int i = 0; i + 1 < faces.length; i += 2) {
                    // The +0.01 keeps the floor's own span, whose top is floorY, from blocking the
                    // stand.
                    if (faces[i] < floorY + STAND_HEIGHT && faces[i + 1] > floorY + 0.01) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
