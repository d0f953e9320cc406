package io.github.branelia.lantea.core.jumper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A grid of the blocks around a jumper, each cell empty, whole, or holding partial collision
 * boxes, and the tests for whether the jumper's body fits at a given position and yaw.
 *
 * <p>A fast test reads prefix counts and the vertical extent of each cell; when it cannot say
 * yes, {@link #room} checks the body against the actual blocks and boxes.</p>
 */
public final class JumperSpace {

    /**
     * Tolerance so a box that only touches a cell face is not counted in that cell. A box from x
     * 3.0 to 4.0 with x0 0 covers only cell 3, since floor(3.0001) is 3 and ceil(3.9999) - 1 is 3.
     */
    static final double TOUCH = 1.0E-4;
    /** Margin added around the body's horizontal span in {@link #reach}. */
    static final double EDGE = 0.01;

    /**
     * Zero, so freshly allocated arrays start with every cell empty.
     */
    private static final byte EMPTY = 0;
    /** The whole cell is solid. */
    private static final byte WHOLE = 1;
    /** The cell holds one or more partial boxes. */
    private static final byte PARTS = 2;

    /** Vertical resolution of {@link #from} and {@link #to}, in steps per block. */
    private static final int FINE = 64;

    /**
     * Cell (ix, iy, iz) is stored at (ix * ny + iy) * nz + iz in held, from and to.
     */
    private final int x0, y0, z0;
    private final int nx, ny, nz;
    /**
     * One of EMPTY, WHOLE or PARTS per cell.
     */
    private final byte[] held;
    /** Lowest extent of the parts in a cell, in 64ths of a block above the cell's floor. */
    private final byte[] from;
    /** Highest extent of the parts in a cell, in 64ths of a block above the cell's floor. */
    private final byte[] to;
    /** The part boxes of each partial cell, six world coordinates per box. */
    private final Map<Integer, double[]> parts = new HashMap<>();
    private final JumperBody body;
    private final double[] bounds;
    private final double half;
    private final double height;
    /**
     * Boxes starting at or above this height over the jumper's y never meet it.
     */
    private final double hull;
    /** Prefix counts of non-empty cells, built on first use. */
    private int[] sums;

    /** How many times {@link #room} had to fall back to the exact test. */
    private int asked;

    public JumperSpace(int x0, int y0, int z0, int nx, int ny, int nz, double half, double height) {
        this(x0, y0, z0, nx, ny, nz, half, height, JumperBody.get(), 3.3344);
    }

    public JumperSpace(int x0, int y0, int z0, int nx, int ny, int nz, double half, double height,
                       JumperBody body, double hull) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        // held, from and to share this length. The prefix table needs (nx + 1) * (ny + 1) * (nz +
        // 1) ints.
        this.held = new byte[nx * ny * nz];
        this.from = new byte[held.length];
        this.to = new byte[held.length];
        this.body = body;
        this.bounds = body.bounds();
        this.half = half;
        this.height = height;
        this.hull = hull;
    }

    public int minX() { return x0; }

    public int minY() { return y0; }

    public int minZ() { return z0; }

    public int maxX() { return x0 + nx; }

    public int maxY() { return y0 + ny; }

    public int maxZ() { return z0 + nz; }

    public int volume() { return held.length; }

    /** Marks the block at {@code x,y,z} as wholly solid. */
    public void block(int x, int y, int z) {
        int at = index(x - x0, y - y0, z - z0);
        // Blocks outside the grid are ignored.
        if (at < 0) return;
        held[at] = WHOLE;
        // A whole cell keeps no parts. Its stale from and to are never read, because they are only
        // read for PARTS cells.
        parts.remove(at);
    }

    /**
     * Adds a partial collision box. Every cell it overlaps that is not already whole records the
     * box and widens its vertical extent to cover it. Boxes thinner than {@link #TOUCH} on any
     * axis are ignored.
     */
    public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX <= TOUCH || maxY - minY <= TOUCH || maxZ - minZ <= TOUCH) return;
        // Clamped to the grid, so a box wholly outside it gives an empty range and the loops do
        // nothing. Ranges here are inclusive.
        int ix0 = Math.max(0, (int) Math.floor(minX + TOUCH) - x0);
        int ix1 = Math.min(nx - 1, (int) Math.ceil(maxX - TOUCH) - 1 - x0);
        int iy0 = Math.max(0, (int) Math.floor(minY + TOUCH) - y0);
        int iy1 = Math.min(ny - 1, (int) Math.ceil(maxY - TOUCH) - 1 - y0);
        int iz0 = Math.max(0, (int) Math.floor(minZ + TOUCH) - z0);
        int iz1 = Math.min(nz - 1, (int) Math.ceil(maxZ - TOUCH) - 1 - z0);
        for (int ix = ix0; ix <= ix1; ix++)
            for (int iy = iy0; iy <= iy1; iy++)
                for (int iz = iz0; iz <= iz1; iz++) {
                    int at = (ix * ny + iy) * nz + iz;
                    if (held[at] == WHOLE) continue;
                    int floor = y0 + iy;
                    // The part of the box inside this cell, in 64ths above the cell's floor.
                    int low = (int) Math.floor(Math.max(0, minY - floor) * (double) FINE);
                    int high = (int) Math.ceil(Math.min(1, maxY - floor) * (double) FINE);
                    // The first part sets the extent, and later parts only widen it.
                    if (held[at] == EMPTY) {
                        from[at] = (byte) low;
                        to[at] = (byte) high;
                    } else {
                        from[at] = (byte) Math.min(from[at], low);
                        to[at] = (byte) Math.max(to[at], high);
                    }
                    held[at] = PARTS;
                    // Each overlapped cell gets its own entry for the box, so one box can be
                    // listed in several cells.
                    double[] old = parts.getOrDefault(at, new double[0]);
                    double[] all = Arrays.copyOf(old, old.length + 6);
                    all[old.length] = minX;
                    all[old.length + 1] = minY;
                    all[old.length + 2] = minZ;
                    all[old.length + 3] = maxX;
                    all[old.length + 4] = maxY;
                    all[old.length + 5] = maxZ;
                    parts.put(at, all);
                }
    }

    /**
     * Whether the given box is free of any whole cell and of any part reaching into its height.
     * A box reaching outside the grid is never clear. A {@code false} answer may be conservative;
     * {@link #room} then decides exactly.
     */
    public boolean clear(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Half-open cell ranges here: ix1, iy1 and iz1 are one past the last cell.
        int ix0 = (int) Math.floor(minX + TOUCH) - x0;
        int ix1 = (int) Math.ceil(maxX - TOUCH) - x0;
        int iy0 = (int) Math.floor(minY + TOUCH) - y0;
        int iy1 = (int) Math.ceil(maxY - TOUCH) - y0;
        int iz0 = (int) Math.floor(minZ + TOUCH) - z0;
        int iz1 = (int) Math.ceil(maxZ - TOUCH) - z0;
        if (ix0 < 0 || iy0 < 0 || iz0 < 0 || ix1 > nx || iy1 > ny || iz1 > nz) return false;
        // A range with no cells on some axis touches nothing.
        if (ix1 <= ix0 || iy1 <= iy0 || iz1 <= iz0) return true;

        // No occupied cell at all in the range.
        if (count(ix0, iy0, iz0, ix1, iy1, iz1) == 0) return true;

        // Any occupied cell strictly between the bottom and top layers blocks.
        if (iy1 - iy0 > 2 && count(ix0, iy0 + 1, iz0, ix1, iy1 - 1, iz1) > 0) return false;

        // The bottom and top layers may hold parts that lie outside the box's height.
        for (int iy : (iy1 - iy0 == 1 ? new int[]{iy0} : new int[]{iy0, iy1 - 1})) {
            if (count(ix0, iy, iz0, ix1, iy + 1, iz1) == 0) continue;
            int floor = y0 + iy;
            for (int ix = ix0; ix < ix1; ix++)
                for (int iz = iz0; iz < iz1; iz++) {
                    int at = (ix * ny + iy) * nz + iz;
                    // Only the cell's vertical extent is compared, not where its parts lie in x
                    // and z. A true here may therefore be conservative.
                    if (held[at] == WHOLE || (held[at] == PARTS
                            && floor + to[at] / 64.0D > minY + TOUCH
                            && floor + from[at] / 64.0D < maxY - TOUCH)) return false;
                }
        }
        return true;
    }

    /** Occupied cells in a half-open cell range, from the prefix counts. */
    private int count(int ix0, int iy0, int iz0, int ix1, int iy1, int iz1) {
        int[] s = sums();
        int sy = nz + 1;
        int sx = (ny + 1) * sy;
        // Inclusion-exclusion over the eight corners of the range in the (nx + 1)(ny + 1)(nz + 1)
        // prefix table.
        return s[ix1 * sx + iy1 * sy + iz1] - s[ix0 * sx + iy1 * sy + iz1]
                - s[ix1 * sx + iy0 * sy + iz1] - s[ix1 * sx + iy1 * sy + iz0]
                + s[ix0 * sx + iy0 * sy + iz1] + s[ix0 * sx + iy1 * sy + iz0]
                + s[ix1 * sx + iy0 * sy + iz0] - s[ix0 * sx + iy0 * sy + iz0];
    }

    /** {@link #clear} for the box the body spans at this position and yaw. */
    public boolean clearAt(double x, double y, double z, double yaw) {
        double[] box = reach(x, y, z, yaw);
        return clear(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /**
     * Whether the body fits at this position and yaw. Tries {@link #clear} first, and otherwise
     * tests the body against every whole cell and part box in its span. A span reaching outside
     * the grid never fits.
     */
    public boolean room(double x, double y, double z, double yaw) {
        double[] box = reach(x, y, z, yaw);
        if (clear(box[0], box[1], box[2], box[3], box[4], box[5])) return true;

        // Counts only the calls that reach the exact test.
        asked++;
        // Inclusive cell range, unlike clear.
        int ix0 = (int) Math.floor(box[0] + TOUCH) - x0;
        int ix1 = (int) Math.ceil(box[3] - TOUCH) - 1 - x0;
        int iy0 = (int) Math.floor(box[1] + TOUCH) - y0;
        int iy1 = (int) Math.ceil(box[4] - TOUCH) - 1 - y0;
        int iz0 = (int) Math.floor(box[2] + TOUCH) - z0;
        int iz1 = (int) Math.ceil(box[5] - TOUCH) - 1 - z0;
        if (ix0 < 0 || iy0 < 0 || iz0 < 0 || ix1 >= nx || iy1 >= ny || iz1 >= nz) return false;

        JumperFrame frame = JumperFrame.of(x, y, z, (float) yaw);
        for (int ix = ix0; ix <= ix1; ix++)
            for (int iy = iy0; iy <= iy1; iy++)
                for (int iz = iz0; iz <= iz1; iz++) {
                    int at = (ix * ny + iy) * nz + iz;
                    if (held[at] == WHOLE) {
                        if (meets(frame, x, y, z, x0 + ix, y0 + iy, z0 + iz,
                                x0 + ix + 1, y0 + iy + 1, z0 + iz + 1)) return false;
                        continue;
                    }
                    if (held[at] != PARTS) continue;
                    double[] boxes = parts.get(at);
                    // A box listed in several cells is tested once for each of them.
                    for (int i = 0; i < boxes.length; i += 6)
                        if (meets(frame, x, y, z,
                                boxes[i], boxes[i + 1], boxes[i + 2],
                                boxes[i + 3], boxes[i + 4], boxes[i + 5])) return false;
                }
        return true;
    }

    /** How many times {@link #room} fell back to the exact test. */
    public int asked() { return asked; }

    /** The body's bounds, as given by the body. */
    double[] bounds() { return bounds; }

    /** The axis-aligned box the body spans at this position and yaw, widened by {@link #EDGE}. */
    double[] reach(double x, double y, double z, double yaw) {
        JumperFrame frame = JumperFrame.of(x, y, z, (float) yaw);
        // The jumper's own square of half-width half is always covered, widened by the four
        // corners of the body's u,v bounds turned into world x and z.
        double lowX = x - half;
        double highX = x + half;
        double lowZ = z - half;
        double highZ = z + half;
        for (double u : new double[]{bounds[0], bounds[1]})
            for (double v : new double[]{bounds[2], bounds[3]}) {
                lowX = Math.min(lowX, frame.worldX(u, v));
                highX = Math.max(highX, frame.worldX(u, v));
                lowZ = Math.min(lowZ, frame.worldZ(u, v));
                highZ = Math.max(highZ, frame.worldZ(u, v));
            }
        // The box starts at the jumper's y and rises to whichever is taller, bounds[4] or height.
        return new double[]{lowX - EDGE, y, lowZ - EDGE, highX + EDGE, y + Math.max(bounds[4], height), highZ + EDGE};
    }

    /**
     * Whether a box meets the jumper. Boxes outside the hull's height never do; boxes well inside
     * the jumper's own box always do; otherwise the body decides.
     */
    private boolean meets(JumperFrame frame, double x, double y, double z,
                          double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // A box whose top is at the jumper's y only touches it and does not meet it.
        if (maxY <= y || minY >= y + hull) return false;
        double give = 0.0625;
        // Overlap with the jumper's box shrunk by give on every side settles the answer without
        // the body test.
        if (maxX > x - half + give + TOUCH && minX < x + half - give - TOUCH
                && maxY > y + give + TOUCH && minY < y + height - give - TOUCH
                && maxZ > z - half + give + TOUCH && minZ < z + half - give - TOUCH) return true;
        return body.meets(frame, minX, minY, minZ, maxX, maxY, maxZ);
    }

    private int index(int ix, int iy, int iz) {
        if (ix < 0 || iy < 0 || iz < 0 || ix >= nx || iy >= ny || iz >= nz) return -1;
        return (ix * ny + iy) * nz + iz;
    }

    private int[] sums() {
        if (sums != null) return sums;
        int sy = nz + 1;
        int sx = (ny + 1) * sy;
        int[] s = new int[(nx + 1) * sx];
        for (int ix = 0; ix < nx; ix++)
            for (int iy = 0; iy < ny; iy++) {
                int row = 0;
                for (int iz = 0; iz < nz; iz++) {
                    // row is the running count along z. Each entry holds the occupied cells with
                    // index below (ix + 1, iy + 1, iz + 1).
                    row += held[(ix * ny + iy) * nz + iz] != EMPTY ? 1 : 0;
                    int at = (ix + 1) * sx + (iy + 1) * sy + iz + 1;
                    s[at] = row + s[at - sy] + s[at - sx] - s[at - sx - sy];
                }
            }
        sums = s;
        return s;
    }
}
