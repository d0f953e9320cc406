// Part of the stand-in for the game.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }

    protected Vec3i setY(int y) { this.y = y; return this; }

    protected Vec3i setZ(int z) { this.z = z; return this; }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(getX() + dx, getY() + dy, getZ() + dz); }

    public Vec3i offset(Vec3i other) { return offset(other.getX(), other.getY(), other.getZ()); }

    public Vec3i subtract(Vec3i other) { return offset(-other.getX(), -other.getY(), -other.getZ()); }

    public Vec3i multiply(int factor) { return factor == 1 ? this : new Vec3i(getX() * factor, getY() * factor, getZ() * factor); }

    public Vec3i above() { return above(1); }

    public Vec3i above(int n) { return relative(Direction.UP, n); }

    public Vec3i below() { return below(1); }

    public Vec3i below(int n) { return relative(Direction.DOWN, n); }

    public Vec3i north() { return north(1); }

    public Vec3i north(int n) { return relative(Direction.NORTH, n); }

    public Vec3i south() { return south(1); }

    public Vec3i south(int n) { return relative(Direction.SOUTH, n); }

    public Vec3i west() { return west(1); }

    public Vec3i west(int n) { return relative(Direction.WEST, n); }

    public Vec3i east() { return east(1); }

    public Vec3i east(int n) { return relative(Direction.EAST, n); }

    public Vec3i relative(Direction direction) { return relative(direction, 1); }

    public Vec3i relative(Direction direction, int n) {
        return n == 0 ? this : new Vec3i(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n, getZ() + direction.getStepZ() * n);
    }

    public Vec3i relative(Direction.Axis axis, int n) {
        return n == 0 ? this : new Vec3i(getX() + axis.choose(n, 0, 0), getY() + axis.choose(0, n, 0), getZ() + axis.choose(0, 0, n));
    }

    public Vec3i cross(Vec3i o) {
        return new Vec3i(getY() * o.getZ() - getZ() * o.getY(), getZ() * o.getX() - getX() * o.getZ(), getX() * o.getY() - getY() * o.getX());
    }

    public boolean closerThan(Vec3i other, double distance) { return distSqr(other) < distance * distance; }

    public boolean closerToCenterThan(Position position, double distance) { return distToCenterSqr(position) < distance * distance; }

    public double distSqr(Vec3i other) {
        double dx = getX() - other.getX(), dy = getY() - other.getY(), dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Position position) { return distToCenterSqr(position.x(), position.y(), position.z()); }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = getX() + 0.5 - px, dy = getY() + 0.5 - py, dz = getZ() + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToLowCornerSqr(double px, double py, double pz) {
        double dx = getX() - px, dy = getY() - py, dz = getZ() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i other) {
        return Math.abs(other.getX() - getX()) + Math.abs(other.getY() - getY()) + Math.abs(other.getZ() - getZ());
    }

    public int distChessboard(Vec3i other) {
        return Math.max(Math.max(Math.abs(getX() - other.getX()), Math.abs(getY() - other.getY())), Math.abs(getZ() - other.getZ()));
    }

    public String toShortString() { return getX() + ", " + getY() + ", " + getZ(); }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec3i v && getX() == v.getX() && getY() == v.getY() && getZ() == v.getZ();
    }

    @Override
    public int hashCode() { return (getY() + getZ() * 31) * 31 + getX(); }

    @Override
    public int compareTo(Vec3i other) {
        if (getY() != other.getY()) return Integer.compare(getY(), other.getY());
        if (getZ() != other.getZ()) return Integer.compare(getZ(), other.getZ());
        return Integer.compare(getX(), other.getX());
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}"; }
}
