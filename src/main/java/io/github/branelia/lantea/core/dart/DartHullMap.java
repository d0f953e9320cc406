/*
 * Models a hull from an OBJ mesh. readObj flattens faces into a float array with nine values per
 * triangle. of rasterizes those triangles onto a CELL-spaced x/z grid that keeps the lowest and
 * highest surface y seen at each grid point, and it also keeps the triangles for exact queries.
 * inHull tests a point against its nearest grid point's y span, clear walks a ray through inHull,
 * and underside searches the triangles directly.
 */
package io.github.branelia.lantea.core.dart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DartHullMap {
    public static final double CELL = 0.1;

    /**
     * Sample spacing for clear. With a unit direction it is smaller than CELL, so consecutive
     * samples along an axis cannot skip a grid point.
     */
    private static final double STEP = 0.04;

    private final double x0;
    private final double z0;
    private final int nx;
    private final int nz;

    /**
     * Per-point y spans, stored row-major through cell. They start at +inf and -inf, so an
     * untouched point has bottom above top and inHull rejects every y there.
     */
    private final float[] bottom;

    private final float[] top;

    /**
     * Stays empty for the no-vertex map, so underside then returns NaN.
     */
    private float[] triangles = new float[0];

    private DartHullMap(double x0, double z0, int nx, int nz) {
        this.x0 = x0;
        this.z0 = z0;
        this.nx = nx;
        this.nz = nz;
        this.bottom = new float[nx * nz];
        this.top = new float[nx * nz];
        Arrays.fill(this.bottom, Float.POSITIVE_INFINITY);
        Arrays.fill(this.top, Float.NEGATIVE_INFINITY);
    }

    /**
     * Reads only "v " and "f " lines. Anything after a slash in a face index is dropped. Each
     * polygon is fanned from its first corner, so a quad 1 2 3 4 becomes the triangles (1,2,3) and
     * (1,3,4). The buffer doubles whenever nine more floats would not fit, and the result is
     * trimmed to exactly the written length.
     */
    public static float[] readObj(InputStream in) throws IOException {
        List<float[]> corners = new ArrayList<>();
        float[] out = new float[9 * 1024];
        int n = 0;
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.startsWith("v ")) {
                String[] p = line.trim().split("\\s+");
                corners.add(new float[] {Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])});
            } else if (line.startsWith("f ")) {
                String[] p = line.trim().split("\\s+");
                int[] at = new int[p.length - 1];
                for (int i = 1; i < p.length; i++) {
                    int index = Integer.parseInt(p[i].split("/")[0]);
                    // OBJ indices are 1-based, and a negative index counts back from the vertices
                    // read so far: with 10 corners, -1 becomes 9, the last one.
                    at[i - 1] = index < 0 ? corners.size() + index : index - 1;
                }
                for (int k = 1; k + 1 < at.length; k++) {
                    if (n + 9 > out.length) {
                        out = Arrays.copyOf(out, out.length * 2);
                    }
                    for (int c : new int[] {at[0], at[k], at[k + 1]}) {
                        float[] v = corners.get(c);
                        out[n++] = v[0];
                        out[n++] = v[1];
                        out[n++] = v[2];
                    }
                }
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Brute force over every triangle. A triangle is skipped if its x/z box misses the point, if
     * it is degenerate, or if the point lies outside it. Edges count as inside. The result is the
     * lowest interpolated y, or NaN when nothing covers (x,z).
     */
    public double underside(double x, double z) {
        double lowest = Double.NaN;
        float[] v = this.triangles;
        for (int t = 0; t + 8 < v.length; t += 9) {
            double ax = v[t], az = v[t + 2], bx = v[t + 3], bz = v[t + 5], cx = v[t + 6], cz = v[t + 8];
            if (x < Math.min(ax, Math.min(bx, cx)) || x > Math.max(ax, Math.max(bx, cx))
                || z < Math.min(az, Math.min(bz, cz)) || z > Math.max(az, Math.max(bz, cz))) {
                continue;
            }
            double area = (bx - ax) * (cz - az) - (cx - ax) * (bz - az);
            if (Math.abs(area) < 1e-12) {
                continue;
            }
            // u weights corner a and w weights corner b, each as a ratio of sub-triangle area to
            // full area, and s is left for c. The y interpolation below relies on this pairing.
            double u = ((bx - x) * (cz - z) - (cx - x) * (bz - z)) / area;
            double w = ((cx - x) * (az - z) - (ax - x) * (cz - z)) / area;
            double s = 1.0 - u - w;
            if (!(u >= 0.0 && w >= 0.0 && s >= 0.0)) {
                continue;
            }
            double y = u * v[t + 1] + w * v[t + 4] + s * v[t + 7];
            if (Double.isNaN(lowest) || y < lowest) {
                lowest = y;
            }
        }
        return lowest;
    }

    /**
     * Bounds come from every vertex's x and z. Without vertices, minX stays above maxX, and the
     * result is a 1x1 map whose only point is never marked.
     */
    public static DartHullMap of(float[] triangles) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i + 2 < triangles.length; i += 3) {
            minX = Math.min(minX, triangles[i]);
            maxX = Math.max(maxX, triangles[i]);
            minZ = Math.min(minZ, triangles[i + 2]);
            maxZ = Math.max(maxZ, triangles[i + 2]);
        }
        if (minX > maxX) {
            return new DartHullMap(0, 0, 1, 1);
        }
        // Adding one keeps both ends indexable: a span of 2.0 gives 21 points, and the maximum
        // rounds to index 20.
        int nx = (int) Math.ceil((maxX - minX) / CELL) + 1;
        int nz = (int) Math.ceil((maxZ - minZ) / CELL) + 1;
        DartHullMap map = new DartHullMap(minX, minZ, nx, nz);
        for (int t = 0; t + 8 < triangles.length; t += 9) {
            map.add(triangles, t);
        }
        // Set after rasterizing and not copied, so later edits to the caller's array affect
        // underside but not the grid.
        map.triangles = triangles;
        return map;
    }

    private int cell(int ix, int iz) {
        return iz * this.nx + ix;
    }

    /**
     * Points outside the grid are ignored; otherwise the point's span widens to include y.
     */
    private void mark(int ix, int iz, double y) {
        if (ix < 0 || iz < 0 || ix >= this.nx || iz >= this.nz) {
            return;
        }
        int c = cell(ix, iz);
        this.bottom[c] = (float) Math.min(this.bottom[c], y);
        this.top[c] = (float) Math.max(this.top[c], y);
    }

    /**
     * Corners are marked before the area test, so even zero-area triangles add their corner
     * heights. Each grid point in the bounding box is then tested with a -1e-6 tolerance, so
     * points on shared edges are not lost.
     */
    private void add(float[] v, int t) {
        double ax = v[t], ay = v[t + 1], az = v[t + 2];
        double bx = v[t + 3], by = v[t + 4], bz = v[t + 5];
        double cx = v[t + 6], cy = v[t + 7], cz = v[t + 8];

        mark(ix(ax), iz(az), ay);
        mark(ix(bx), iz(bz), by);
        mark(ix(cx), iz(cz), cy);

        double area = (bx - ax) * (cz - az) - (cx - ax) * (bz - az);
        if (Math.abs(area) < 1e-9) {
            return;
        }

        int fromX = ix(Math.min(ax, Math.min(bx, cx)));
        int toX = ix(Math.max(ax, Math.max(bx, cx)));
        int fromZ = iz(Math.min(az, Math.min(bz, cz)));
        int toZ = iz(Math.max(az, Math.max(bz, cz)));
        for (int i = fromX; i <= toX; i++) {
            // Grid points sit at x0 + i*CELL, the same positions that ix rounds to.
            double px = this.x0 + i * CELL;
            for (int k = fromZ; k <= toZ; k++) {
                double pz = this.z0 + k * CELL;
                double u = ((bx - px) * (cz - pz) - (cx - px) * (bz - pz)) / area;
                double w = ((cx - px) * (az - pz) - (ax - px) * (cz - pz)) / area;
                double s = 1.0 - u - w;
                if (!(u >= -1e-6 && w >= -1e-6 && s >= -1e-6)) {
                    continue;
                }
                mark(i, k, u * ay + w * by + s * cy);
            }
        }
    }

    /**
     * Rounds to the nearest grid point. A coordinate outside the bounds gives a negative index or
     * one past the end, and callers check for this.
     */
    private int ix(double x) {
        return (int) Math.round((x - this.x0) / CELL);
    }

    private int iz(double z) {
        return (int) Math.round((z - this.z0) / CELL);
    }

    public boolean inHull(double x, double y, double z) {
        int i = ix(x);
        int k = iz(z);
        if (i < 0 || k < 0 || i >= this.nx || k >= this.nz) {
            return false;
        }
        int c = cell(i, k);
        return y >= this.bottom[c] && y <= this.top[c];
    }

    /**
     * Samples from t = 0 up to, but not including, length. The direction is not normalized, so the
     * distance covered per step scales with its length. A length of zero or less returns true
     * without sampling.
     */
    public boolean clear(double ox, double oy, double oz, double dx, double dy, double dz, double length) {
        for (double t = 0.0; t < length; t += STEP) {
            if (inHull(ox + dx * t, oy + dy * t, oz + dz * t)) {
                return false;
            }
        }
        return true;
    }
}
