// Part of the stand-in for the game.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(net.minecraft.core.BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && x == c.x && z == c.z; }
    @Override public int hashCode() { return 31 * x + z; }
}
