// Part of the stand-in for the game.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

import java.util.Optional;

public class AABB {
    private static final double EPSILON = 1.0E-7;
    public static final AABB INFINITE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB unitCubeFromLowerCorner(Vec3 corner) {
        return new AABB(corner.x, corner.y, corner.z, corner.x + 1.0, corner.y + 1.0, corner.z + 1.0);
    }

    public static AABB encapsulatingFullBlocks(BlockPos a, BlockPos b) {
        return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    public static AABB ofSize(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.x - xSize / 2.0, center.y - ySize / 2.0, center.z - zSize / 2.0,
                center.x + xSize / 2.0, center.y + ySize / 2.0, center.z + zSize / 2.0);
    }

    public AABB setMinX(double v) { return new AABB(v, minY, minZ, maxX, maxY, maxZ); }

    public AABB setMinY(double v) { return new AABB(minX, v, minZ, maxX, maxY, maxZ); }

    public AABB setMinZ(double v) { return new AABB(minX, minY, v, maxX, maxY, maxZ); }

    public AABB setMaxX(double v) { return new AABB(minX, minY, minZ, v, maxY, maxZ); }

    public AABB setMaxY(double v) { return new AABB(minX, minY, minZ, maxX, v, maxZ); }

    public AABB setMaxZ(double v) { return new AABB(minX, minY, minZ, maxX, maxY, v); }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }

    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }

    public AABB contract(double dx, double dy, double dz) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (dx < 0.0) x0 -= dx; else if (dx > 0.0) x1 -= dx;
        if (dy < 0.0) y0 -= dy; else if (dy > 0.0) y1 -= dy;
        if (dz < 0.0) z0 -= dz; else if (dz > 0.0) z1 -= dz;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }

    public AABB expandTowards(double dx, double dy, double dz) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (dx < 0.0) x0 += dx; else if (dx > 0.0) x1 += dx;
        if (dy < 0.0) y0 += dy; else if (dy > 0.0) y1 += dy;
        if (dz < 0.0) z0 += dz; else if (dz > 0.0) z1 += dz;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double d) { return inflate(d, d, d); }

    public AABB deflate(double dx, double dy, double dz) { return inflate(-dx, -dy, -dz); }

    public AABB deflate(double d) { return inflate(-d); }

    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos pos) { return move(pos.getX(), pos.getY(), pos.getZ()); }

    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public AABB move(Vector3f v) { return move(v.x, v.y, v.z); }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }

    public boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1) {
        return minX < x1 && maxX > x0 && minY < y1 && maxY > y0 && minZ < z1 && maxZ > z0;
    }

    public boolean intersects(Vec3 a, Vec3 b) {
        return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }

    public double getXsize() { return maxX - minX; }

    public double getYsize() { return maxY - minY; }

    public double getZsize() { return maxZ - minZ; }

    /** Where the segment from {@code from} to {@code to} first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        Hit hit = clip(this, from, to.x - from.x, to.y - from.y, to.z - from.z, 1.0);
        return hit == null ? Optional.empty() : Optional.of(from.add((to.x - from.x) * hit.t, (to.y - from.y) * hit.t, (to.z - from.z) * hit.t));
    }

    /** The nearest entry of the segment into any of the boxes (each moved to {@code pos}), or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Hit best = null;
        for (AABB box : boxes) {
            Hit hit = clip(box.move(pos), from, dx, dy, dz, best == null ? 1.0 : best.t);
            if (hit != null) best = hit;
        }
        return best == null ? null : new BlockHitResult(from.add(dx * best.t, dy * best.t, dz * best.t), best.face, pos, false);
    }

    private record Hit(double t, Direction face) {
    }

    private static Hit clip(AABB box, Vec3 from, double dx, double dy, double dz, double limit) {
        Hit best = null;
        if (dx > EPSILON) best = pick(best, face((box.minX - from.x) / dx, limit, Direction.WEST, from, dx, dy, dz, box));
        else if (dx < -EPSILON) best = pick(best, face((box.maxX - from.x) / dx, limit, Direction.EAST, from, dx, dy, dz, box));
        if (dy > EPSILON) best = pick(best, face((box.minY - from.y) / dy, limit, Direction.DOWN, from, dx, dy, dz, box));
        else if (dy < -EPSILON) best = pick(best, face((box.maxY - from.y) / dy, limit, Direction.UP, from, dx, dy, dz, box));
        if (dz > EPSILON) best = pick(best, face((box.minZ - from.z) / dz, limit, Direction.NORTH, from, dx, dy, dz, box));
        else if (dz < -EPSILON) best = pick(best, face((box.maxZ - from.z) / dz, limit, Direction.SOUTH, from, dx, dy, dz, box));
        return best;
    }

    private static Hit pick(Hit a, Hit b) {
        return b == null ? a : a == null || b.t < a.t ? b : a;
    }

    private static Hit face(double t, double limit, Direction face, Vec3 from, double dx, double dy, double dz, AABB box) {
        // A crossing at exactly t = 0, where the segment starts on the face plane, counts as a hit
        // in this stub, while the game's box clipping needs t strictly above zero.
        if (t < 0.0 || t >= limit) return null;
        Direction.Axis axis = face.getAxis();
        double x = from.x + dx * t, y = from.y + dy * t, z = from.z + dz * t;
        boolean inX = axis == Direction.Axis.X || (x > box.minX - EPSILON && x < box.maxX + EPSILON);
        boolean inY = axis == Direction.Axis.Y || (y > box.minY - EPSILON && y < box.maxY + EPSILON);
        boolean inZ = axis == Direction.Axis.Z || (z > box.minZ - EPSILON && z < box.maxZ + EPSILON);
        return inX && inY && inZ ? new Hit(t, face) : null;
    }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean hasNaN() { return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ); }

    public boolean isInfinite() {
        return Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ) || Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ);
    }

    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0); }

    public Vec3 getBottomCenter() { return new Vec3((minX + maxX) / 2.0, minY, (minZ + maxZ) / 2.0); }

    public Vec3 getMinPosition() { return new Vec3(minX, minY, minZ); }

    public Vec3 getMaxPosition() { return new Vec3(maxX, maxY, maxZ); }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AABB o && Double.compare(o.minX, minX) == 0 && Double.compare(o.minY, minY) == 0
                && Double.compare(o.minZ, minZ) == 0 && Double.compare(o.maxX, maxX) == 0 && Double.compare(o.maxY, maxY) == 0
                && Double.compare(o.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(minX);
        h = 31 * h + Double.hashCode(minY);
        h = 31 * h + Double.hashCode(minZ);
        h = 31 * h + Double.hashCode(maxX);
        h = 31 * h + Double.hashCode(maxY);
        return 31 * h + Double.hashCode(maxZ);
    }

    @Override
    public String toString() { return "AABB[" + getMinPosition() + " -> " + getMaxPosition() + "]"; }
}
