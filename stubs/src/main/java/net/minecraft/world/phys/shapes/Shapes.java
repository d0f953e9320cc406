// Part of the stand-in for the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));
    public static final VoxelShape INFINITY = new VoxelShape(List.of(AABB.INFINITE));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static VoxelShape create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) return EMPTY;
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) { return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    public static VoxelShape or(VoxelShape first, VoxelShape second) { return join(first, second, BooleanOp.OR); }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) all.addAll(other.toAabbs());
        return new VoxelShape(all).optimize();
    }

    /**
     * Returns the combined shape unoptimized in this stub, unlike the game, whose join calls
     * optimize on the result of joinUnoptimized.
     */
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) { return joinUnoptimized(first, second, op); }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) { return !join(first, second, op).isEmpty(); }

    /**
     * Combines two shapes cell by cell: every box corner splits space into a grid, each cell is kept when the operation
     * over "inside the first" and "inside the second" is true, and the kept cells are merged back into boxes.
     */
    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("The operation would fill all of space");
        List<AABB> a = first.toAabbs(), b = second.toAabbs();
        if (a.isEmpty() && b.isEmpty()) return EMPTY;
        double[] xs = cuts(a, b, Direction.Axis.X), ys = cuts(a, b, Direction.Axis.Y), zs = cuts(a, b, Direction.Axis.Z);
        int nx = xs.length - 1, ny = ys.length - 1, nz = zs.length - 1;
        if (nx <= 0 || ny <= 0 || nz <= 0) return EMPTY;
        boolean[] inA = fill(a, xs, ys, zs), inB = fill(b, xs, ys, zs);
        boolean[] keep = new boolean[nx * ny * nz];
        for (int i = 0; i < keep.length; i++) keep[i] = op.apply(inA[i], inB[i]);
        List<AABB> out = new ArrayList<>();
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    if (!keep[(z * ny + y) * nx + x]) continue;
                    int x1 = x + 1;
                    while (x1 < nx && keep[(z * ny + y) * nx + x1]) x1++;
                    int y1 = y + 1;
                    while (y1 < ny && full(keep, nx, ny, x, x1, y1, y1 + 1, z, z + 1)) y1++;
                    int z1 = z + 1;
                    while (z1 < nz && full(keep, nx, ny, x, x1, y, y1, z1, z1 + 1)) z1++;
                    for (int cz = z; cz < z1; cz++) for (int cy = y; cy < y1; cy++) for (int cx = x; cx < x1; cx++) keep[(cz * ny + cy) * nx + cx] = false;
                    out.add(new AABB(xs[x], ys[y], zs[z], xs[x1], ys[y1], zs[z1]));
                }
            }
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    private static boolean full(boolean[] keep, int nx, int ny, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int z = z0; z < z1; z++) for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (!keep[(z * ny + y) * nx + x]) return false;
        return true;
    }

    private static double[] cuts(List<AABB> a, List<AABB> b, Direction.Axis axis) {
        double[] all = new double[(a.size() + b.size()) * 2];
        int n = 0;
        for (AABB box : a) { all[n++] = box.min(axis); all[n++] = box.max(axis); }
        for (AABB box : b) { all[n++] = box.min(axis); all[n++] = box.max(axis); }
        Arrays.sort(all);
        double[] out = new double[all.length];
        int m = 0;
        for (double v : all) if (m == 0 || v - out[m - 1] > EPSILON) out[m++] = v;
        return Arrays.copyOf(out, m);
    }

    private static int index(double[] cuts, double value) {
        int at = Arrays.binarySearch(cuts, value);
        if (at >= 0) return at;
        int insertion = -at - 1;
        if (insertion < cuts.length && cuts[insertion] - value <= EPSILON) return insertion;
        return insertion - 1;
    }

    private static boolean[] fill(List<AABB> boxes, double[] xs, double[] ys, double[] zs) {
        int nx = xs.length - 1, ny = ys.length - 1, nz = zs.length - 1;
        boolean[] cells = new boolean[nx * ny * nz];
        for (AABB box : boxes) {
            int x0 = index(xs, box.minX), x1 = index(xs, box.maxX), y0 = index(ys, box.minY), y1 = index(ys, box.maxY), z0 = index(zs, box.minZ), z1 = index(zs, box.maxZ);
            for (int z = z0; z < z1; z++) for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) cells[(z * ny + y) * nx + x] = true;
        }
        return cells;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
