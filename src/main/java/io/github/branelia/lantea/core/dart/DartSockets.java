package io.github.branelia.lantea.core.dart;

/**
 * Two sockets on the jumper's skin — back and belly.
 *
 * <p>Each patch is rebuilt from the actual triangles at the jumper's
 * current pose and lifted off the skin by {@link #LIFT}.
 */
public final class DartSockets {

    public static final double SIZE = 0.28;
    public static final double HOLE = 0.07437500000000001;
    public static final int CELLS = 8;

    /** How far a patch rides off the skin it was measured from. */
    public static final double LIFT = 0.012;

    private DartSockets() {}

    /**
     * One socket: its centre and a grid of (CELLS + 1)² heights over its
     * square, measured from the skin.
     */
    public record Patch(double x, double z, boolean top, double[] y) {
        public double cornerX(int i) {
            // With SIZE 0.28 and CELLS 8, the corners step 0.035 from x - 0.14 at i = 0 to x +
            // 0.14 at i = CELLS.
            return x - SIZE / 2 + SIZE * i / CELLS;
        }

        public double cornerZ(int k) {
            return z - SIZE / 2 + SIZE * k / CELLS;
        }

        public double cornerY(int i, int k) {
            return y[i * (CELLS + 1) + k];
        }
    }

    public static Patch back(float[] triangles) {
        return lay(triangles, DartShape.PORT_BACK, true);
    }

    public static Patch belly(float[] triangles) {
        return lay(triangles, DartShape.PORT_BELLY, false);
    }

    /**
     * Lays the grid over the skin: above it for the back, below it for
     * the belly.
     *
     * @return null when any corner misses the skin.
     */
    private static Patch lay(float[] v, double[] port, boolean top) {
        double[] y = new double[(CELLS + 1) * (CELLS + 1)];
        // The patch holds the same y array, so filling y below fills the patch.
        Patch patch = new Patch(port[0], port[2], top, y);
        for (int i = 0; i <= CELLS; i++) {
            for (int k = 0; k <= CELLS; k++) {
                double skin = skin(v, patch.cornerX(i), patch.cornerZ(k), top);
                if (Double.isNaN(skin)) {
                    return null;
                }
                // k runs fastest, matching the index used by cornerY.
                y[i * (CELLS + 1) + k] = top
                        ? skin + LIFT : skin - LIFT;
            }
        }
        return patch;
    }

    /**
     * Height of the skin at (x, z): the highest covering triangle when
     * {@code top}, else the lowest; NaN when no triangle covers the point.
     */
    public static double skin(float[] t, double x, double z, boolean top) {
        double found = Double.NaN;
        // Nine floats per triangle, x, y, z for each corner; a trailing partial triangle is
        // ignored.
        for (int off = 0; off + 8 < t.length; off += 9) {
            double ax = t[off], az = t[off + 2];
            double bx = t[off + 3], bz = t[off + 5];
            double cx = t[off + 6], cz = t[off + 8];
            if (x < Math.min(ax, Math.min(bx, cx)) || x > Math.max(ax, Math.max(bx, cx))
                    || z < Math.min(az, Math.min(bz, cz)) || z > Math.max(az, Math.max(bz, cz))) {
                continue;
            }
            double div = (bx - ax) * (cz - az) - (cx - ax) * (bz - az);
            // A triangle seen edge-on from above has no x-z area and cannot give a height, so it
            // is skipped.
            if (Math.abs(div) < 1e-12) {
                continue;
            }
            // u, w and s are the barycentric weights of a, b and c in the x-z plane; a point on an
            // edge gets a zero weight and still counts as covered.
            double u = ((bx - x) * (cz - z) - (cx - x) * (bz - z)) / div;
            double w = ((cx - x) * (az - z) - (ax - x) * (cz - z)) / div;
            double s = 1.0 - u - w;
            // Written negated so that a NaN weight also counts as outside.
            if (!(u >= 0 && w >= 0 && s >= 0)) {
                continue;
            }
            double sy = u * t[off + 1] + w * t[off + 4] + s * t[off + 7];
            if (Double.isNaN(found) || (top ? sy > found : sy < found)) {
                found = sy;
            }
        }
        return found;
    }

}
