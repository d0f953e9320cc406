// Part of the stand-in for the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A shape made of boxes, in the block's own coordinates (a full block spans 0 to 1). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) min = Math.min(min, box.min(axis));
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, box.max(axis));
        return max;
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB box : boxes) out = out.minmax(box);
        return out;
    }

    public VoxelShape singleEncompassing() { return isEmpty() ? Shapes.empty() : Shapes.create(bounds()); }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    public VoxelShape move(Vec3 offset) { return move(offset.x, offset.y, offset.z); }

    public VoxelShape optimize() { return Shapes.join(this, Shapes.empty(), BooleanOp.OR); }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB box : boxes) action.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) action.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) action.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) action.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }

    /**
     * Returns the shape's own list, which List.copyOf made unmodifiable, so a caller that adds to
     * or removes from it gets an exception; in the game, toAabbs builds a new modifiable list on
     * each call.
     */
    public List<AABB> toAabbs() { return boxes; }

    /** The part of the shape touching the block's face on the given side, stretched across the block along that axis. */
    public VoxelShape getFaceShape(Direction side) {
        Direction.Axis axis = side.getAxis();
        boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        List<AABB> out = new ArrayList<>();
        for (AABB box : boxes) {
            boolean touches = positive ? box.max(axis) >= 1.0 - 1.0E-7 : box.min(axis) <= 1.0E-7;
            if (!touches) continue;
            out.add(new AABB(axis == Direction.Axis.X ? 0.0 : box.minX, axis == Direction.Axis.Y ? 0.0 : box.minY, axis == Direction.Axis.Z ? 0.0 : box.minZ,
                    axis == Direction.Axis.X ? 1.0 : box.maxX, axis == Direction.Axis.Y ? 1.0 : box.maxY, axis == Direction.Axis.Z ? 1.0 : box.maxZ));
        }
        return new VoxelShape(out).optimize();
    }

    boolean containsPoint(double x, double y, double z) {
        for (AABB box : boxes) if (box.contains(x, y, z)) return true;
        return false;
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 start = from.add(delta.scale(0.001));
        if (containsPoint(start.x - pos.getX(), start.y - pos.getY(), start.z - pos.getZ())) {
            return new BlockHitResult(start, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        }
        return AABB.clip(boxes, from, to, pos);
    }

    public Optional<Vec3> closestPointTo(Vec3 point) {
        Vec3 best = null;
        for (AABB box : boxes) {
            Vec3 near = new Vec3(Math.clamp(point.x, box.minX, box.maxX), Math.clamp(point.y, box.minY, box.maxY), Math.clamp(point.z, box.minZ, box.maxZ));
            if (best == null || point.distanceToSqr(near) < point.distanceToSqr(best)) best = near;
        }
        return Optional.ofNullable(best);
    }

    @Override
    public String toString() { return isEmpty() ? "EMPTY" : "VoxelShape" + boxes; }
}
