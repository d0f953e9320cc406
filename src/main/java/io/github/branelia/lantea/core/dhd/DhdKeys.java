package io.github.branelia.lantea.core.dhd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The keys of a DHD, as baked triangles and edges read from a resource.
 *
 * <p>Parts may repeat a symbol.
 */
public final class DhdKeys {

    /** A ray that reached nothing. */
    public static final int NONE = -1;

    /** The dome. */
    public static final int DOME = -2;

    /**
     * Each triangle is 9 floats (three x, y, z corners) and each edge is 6 (two end points). The
     * symbol is a key index or DOME.
     */
    private record Part(int symbol, float[] triangles, float[] edges) {}

    /** One keyboard's keys: the Milky Way's 39 and the Pegasus set's 36, one
     *  file each. */
    public static final DhdKeys MILKY_WAY = new DhdKeys("/assets/lantea/geometry/dhd_keys.bin", 39);
    public static final DhdKeys PEGASUS = new DhdKeys("/assets/lantea/geometry/pegasus_dhd_keys.bin", 36);

    private final String resource;
    private final int symbols;
    /**
     * It is volatile so the double-checked load in parts() publishes the finished list to other
     * threads.
     */
    private volatile List<Part> parts;

    private DhdKeys(String resource, int symbols) {
        this.resource = resource;
        this.symbols = symbols;
    }

    /** The keyboard a control unit of this kind carries. */
    public static DhdKeys of(boolean pegasus) {
        return pegasus ? PEGASUS : MILKY_WAY;
    }

    private List<Part> parts() {
        List<Part> loaded = parts;
        if (loaded == null) {
            synchronized (this) {
                loaded = parts;
                if (loaded == null) {
                    // If load() throws, parts stays null and the next call tries again.
                    parts = loaded = load();
                }
            }
        }
        return loaded;
    }

    private List<Part> load() {
        // The leading slash makes the path absolute on the class path; a missing resource gives
        // null rather than an exception.
        try (InputStream raw = DhdKeys.class.getResourceAsStream(resource)) {
            if (raw == null) {
                throw new IllegalStateException("missing " + resource);
            }
            final DataInputStream in = new DataInputStream(raw);
            // The layout, big-endian as DataInputStream reads it, is "DHDK", version 1, part
            // count, then for each part: symbol, triangle count, floats, edge count, floats. A
            // short file ends in EOFException, which is rethrown unchecked.
            final byte[] magic = in.readNBytes(4);
            if (!"DHDK".equals(new String(magic, StandardCharsets.US_ASCII))
                    || in.readInt() != 1) {
                throw new IllegalStateException("not a DHD key file: " + resource);
            }
            final int count = in.readInt();
            final List<Part> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final int symbol = in.readInt();
                // The count read here is of triangles, not floats.
                final float[] tris = new float[in.readInt() * 9];
                for (int k = 0; k < tris.length; k++) {
                    tris[k] = in.readFloat();
                }
                final float[] edges = new float[in.readInt() * 6];
                for (int k = 0; k < edges.length; k++) {
                    edges[k] = in.readFloat();
                }
                out.add(new Part(symbol, tris, edges));
            }
            return List.copyOf(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** (x, z) brought back to the keystone's own frame: the inverse of turn(). */
    private static double[] unturn(double x, double z, int facing) {
        // floorMod keeps negative facings in range, so -1 becomes 15, or 337.5 degrees.
        final double radians = Math.toRadians(Math.floorMod(facing, 16) * 22.5);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        final double dx = x - 0.5;
        final double dz = z - 0.5;
        // This is the transpose of turn()'s rotation: with facing 4, turn() takes (1, 0.5) to
        // (0.5, 1) and this takes it back.
        return new double[] {
                dx * cos + dz * sin + 0.5,
                -dx * sin + dz * cos + 0.5
        };
    }

    /** (x, z) turned about the block centre by {@code facing} sixteenths of a
     *  full turn. */
    public static double[] turn(double x, double z, int facing) {
        final double radians = Math.toRadians(Math.floorMod(facing, 16) * 22.5);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        final double dx = x - 0.5;
        final double dz = z - 0.5;
        return new double[] {
                dx * cos - dz * sin + 0.5,
                dx * sin + dz * cos + 0.5
        };
    }

    /** The symbol of the nearest key the ray hits within {@code reach}, or
     *  {@link #NONE}. */
    public int keyOnRay(int facing, double[] eye, double[] dir, double reach) {
        // The ray is turned back into the keystone's frame, where the parts are.
        final double[] origin = unturn(eye[0], eye[2], facing);
        // Turning a point one step ahead and subtracting gives the turned direction; the height
        // needs no turning.
        final double[] ahead = unturn(eye[0] + dir[0], eye[2] + dir[2], facing);
        final double ox = origin[0];
        final double oy = eye[1];
        final double oz = origin[1];
        final double dx = ahead[0] - origin[0];
        final double dy = dir[1];
        final double dz = ahead[1] - origin[1];
        // Starting at reach keeps only hits nearer than it. The rotation keeps dir's length, so
        // with a unit dir, reach is in blocks.
        double best = reach;
        int hit = NONE;
        for (final Part part : parts()) {
            final float[] t = part.triangles();
            for (int i = 0; i < t.length; i += 9) {
                final double d = intersect(ox, oy, oz, dx, dy, dz, t, i);
                // d > 0 drops hits behind the eye and the -1 of a miss. On a tie the earlier part
                // keeps the hit.
                if (d > 0 && d < best) {
                    best = d;
                    hit = part.symbol();
                }
            }
        }
        return hit;
    }

    /** Möller-Trumbore: the ray parameter at which it meets the triangle, or
     *  -1 for a miss. */
    private static double intersect(double ox, double oy, double oz,
                                    double dx, double dy, double dz, float[] t, int i) {
        final double e1x = t[i + 3] - t[i], e1y = t[i + 4] - t[i + 1], e1z = t[i + 5] - t[i + 2];
        final double e2x = t[i + 6] - t[i], e2y = t[i + 7] - t[i + 1], e2z = t[i + 8] - t[i + 2];
        final double px = dy * e2z - dz * e2y;
        final double py = dz * e2x - dx * e2z;
        final double pz = dx * e2y - dy * e2x;
        final double det = e1x * px + e1y * py + e1z * pz;
        // A near-zero determinant means the ray runs parallel to the plane. Taking the absolute
        // value lets both faces be hit.
        if (Math.abs(det) < 1e-12) {
            return -1;
        }
        final double inv = 1.0 / det;
        final double sx = ox - t[i], sy = oy - t[i + 1], sz = oz - t[i + 2];
        final double u = (sx * px + sy * py + sz * pz) * inv;
        // u and v are barycentric weights; the point lies inside only when both are non-negative
        // and u + v is at most 1.
        if (u < 0 || u > 1) {
            return -1;
        }
        final double qx = sy * e1z - sz * e1y;
        final double qy = sz * e1x - sx * e1z;
        final double qz = sx * e1y - sy * e1x;
        final double v = (dx * qx + dy * qy + dz * qz) * inv;
        if (v < 0 || u + v > 1) {
            return -1;
        }
        return (e2x * qx + e2y * qy + e2z * qz) * inv;
    }

    /** The edges baked into a key, turned by {@code facing}: each entry is two
     *  end points, (x, y, z) twice. */
    public List<double[]> outline(int symbol, int facing) {
        final List<double[]> out = new ArrayList<>();
        for (final Part part : parts()) {
            if (part.symbol() != symbol) {
                continue;
            }
            final float[] e = part.edges();
            for (int i = 0; i < e.length; i += 6) {
                final double[] a = turn(e[i], e[i + 2], facing);
                final double[] b = turn(e[i + 3], e[i + 5], facing);
                // Heights are kept as they are; only (x, z) is turned.
                out.add(new double[] {a[0], e[i + 1], a[1], b[0], e[i + 4], b[1]});
            }
        }
        return out;
    }

    /** The mean of a key's edge end points, unturned. Null for a key that has
     *  no edges. */
    public double[] centre(int symbol) {
        double x = 0, y = 0, z = 0;
        int n = 0;
        // Facing 0 leaves the points unturned. An end point shared by several edges is counted
        // once per edge.
        for (final double[] s : outline(symbol, 0)) {
            x += s[0] + s[3];
            y += s[1] + s[4];
            z += s[2] + s[5];
            n += 2;
        }
        // This is also null for a symbol no part carries.
        return n == 0 ? null : new double[] {x / n, y / n, z / n};
    }

    /**
     * The symbol of the part whose triangles lie nearest the point, or
     * {@link #NONE} when there are none.
     */
    public int partOf(double x, double y, double z) {
        // This may return DOME; on equal distances the earlier triangle wins.
        int best = NONE;
        double bestDistance = Double.MAX_VALUE;
        for (final Part part : parts()) {
            final float[] t = part.triangles();
            for (int i = 0; i < t.length; i += 9) {
                final double d = distanceSquared(x, y, z, t, i);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = part.symbol();
                }
            }
        }
        return best;
    }

    /** How far this point lies from a triangle (squared): the distance to the
     *  closest point on its face or edges. */
    private static double distanceSquared(double px, double py, double pz, float[] t, int i) {
        final double ax = t[i], ay = t[i + 1], az = t[i + 2];
        final double bx = t[i + 3], by = t[i + 4], bz = t[i + 5];
        final double cx = t[i + 6], cy = t[i + 7], cz = t[i + 8];
        // Closest point found by the Voronoi region of the triangle the point lies in.
        double abx = bx - ax, aby = by - ay, abz = bz - az;
        double acx = cx - ax, acy = cy - ay, acz = cz - az;
        double apx = px - ax, apy = py - ay, apz = pz - az;
        double d1 = abx * apx + aby * apy + abz * apz;
        double d2 = acx * apx + acy * apy + acz * apz;
        final double qx, qy, qz;
        // The regions are tried in order: corner A, B, C, then edge AB, AC, BC, and otherwise the
        // face, where the point is projected by barycentric weights.
        if (d1 <= 0 && d2 <= 0) {
            qx = ax; qy = ay; qz = az;
        } else {
            double bpx = px - bx, bpy = py - by, bpz = pz - bz;
            double d3 = abx * bpx + aby * bpy + abz * bpz;
            double d4 = acx * bpx + acy * bpy + acz * bpz;
            double cpx = px - cx, cpy = py - cy, cpz = pz - cz;
            double d5 = abx * cpx + aby * cpy + abz * cpz;
            double d6 = acx * cpx + acy * cpy + acz * cpz;
            double vc = d1 * d4 - d3 * d2;
            double vb = d5 * d2 - d1 * d6;
            double va = d3 * d6 - d5 * d4;
            if (d3 >= 0 && d4 <= d3) {
                qx = bx; qy = by; qz = bz;
            } else if (d6 >= 0 && d5 <= d6) {
                qx = cx; qy = cy; qz = cz;
            } else if (vc <= 0 && d1 >= 0 && d3 <= 0) {
                double v = d1 / (d1 - d3);
                qx = ax + v * abx; qy = ay + v * aby; qz = az + v * abz;
            } else if (vb <= 0 && d2 >= 0 && d6 <= 0) {
                double v = d2 / (d2 - d6);
                qx = ax + v * acx; qy = ay + v * acy; qz = az + v * acz;
            } else if (va <= 0 && d4 - d3 >= 0 && d5 - d6 >= 0) {
                double v = (d4 - d3) / (d4 - d3 + (d5 - d6));
                qx = bx + v * (cx - bx); qy = by + v * (cy - by); qz = bz + v * (cz - bz);
            } else {
                double denom = 1.0 / (va + vb + vc);
                double v = vb * denom, w = vc * denom;
                qx = ax + abx * v + acx * w;
                qy = ay + aby * v + acy * w;
                qz = az + abz * v + acz * w;
            }
        }
        double dx = px - qx, dy = py - qy, dz = pz - qz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Which way the key is pressed: the negated sum of the normals of its
     * upward-facing triangles, unit length ({@code [0, -1, 0]} for a key with
     * none).
     */
    public double[] down(int symbol) {
        double nx = 0, ny = 0, nz = 0;
        for (final Part part : parts()) {
            if (part.symbol() != symbol) {
                continue;
            }
            final float[] t = part.triangles();
            for (int i = 0; i < t.length; i += 9) {
                final double ax = t[i + 3] - t[i], ay = t[i + 4] - t[i + 1], az = t[i + 5] - t[i + 2];
                final double bx = t[i + 6] - t[i], by = t[i + 7] - t[i + 1], bz = t[i + 8] - t[i + 2];
                double rx = ay * bz - az * by;
                double ry = az * bx - ax * bz;
                double rz = ax * by - ay * bx;
                // The normal is flipped to point up, so a triangle's winding does not matter.
                if (ry < 0) {
                    rx = -rx;
                    ry = -ry;
                    rz = -rz;
                }
                final double length = Math.sqrt(rx * rx + ry * ry + rz * rz);
                // ry / length > 0.5 keeps faces within 60 degrees of straight up. The sum is not
                // normalised, so each term is twice its triangle's area and bigger faces weigh
                // more.
                if (length > 0 && ry / length > 0.5) {
                    nx += rx;
                    ny += ry;
                    nz += rz;
                }
            }
        }
        final double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The result is negated so it points into the key, the way it is pushed.
        return length == 0 ? new double[] {0, -1, 0} : new double[] {-nx / length, -ny / length, -nz / length};
    }

    /**
     * down() averaged over every symbol of the keyboard, unit length.
     */
    public double[] deckDown() {
        double x = 0, y = 0, z = 0;
        // This covers symbols 0 to 38 for the Milky Way and 0 to 35 for Pegasus; a symbol with no
        // parts adds [0, -1, 0].
        for (int symbol = 0; symbol < symbols; symbol++) {
            final double[] d = down(symbol);
            x += d[0];
            y += d[1];
            z += d[2];
        }
        final double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }

    /** How many parts carry a key symbol - the dome is not counted. */
    public int keys() {
        // This counts parts, so a symbol carried by several parts counts once for each.
        return (int) parts().stream().filter(p -> p.symbol() >= 0).count();
    }
}
