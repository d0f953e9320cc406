// Part of the stand-in for the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x, y, z;
    public PathType type = PathType.BLOCKED;
    public float costMalus;
    public boolean closed;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    public float distanceTo(Node other) {
        float dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceTo(BlockPos pos) {
        float dx = pos.getX() - x, dy = pos.getY() - y, dz = pos.getZ() - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object other) { return other instanceof Node node && x == node.x && y == node.y && z == node.z; }

    /**
     * Packs the coordinates unlike the game's Node, so for one position these hash codes differ
     * from the game's.
     */
    @Override
    public int hashCode() { return (x & 0xFFF) << 20 | (y & 0xFF) << 12 | z & 0xFFF; }

    @Override
    public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
