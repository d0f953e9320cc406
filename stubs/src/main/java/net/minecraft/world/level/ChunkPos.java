// Part of the stand-in for the game.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this(getX(packed), getZ(packed)); }

    public long toLong() { return asLong(x, z); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public int getMiddleBlockX() { return getBlockX(8); }

    public int getMiddleBlockZ() { return getBlockZ(8); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return getBlockX(15); }

    public int getMaxBlockZ() { return getBlockZ(15); }

    public int getRegionX() { return x >> 5; }

    public int getRegionZ() { return z >> 5; }

    public BlockPos getBlockAt(int localX, int y, int localZ) { return new BlockPos(getBlockX(localX), y, getBlockZ(localZ)); }

    public int getBlockX(int offset) { return (x << 4) + offset; }

    public int getBlockZ(int offset) { return (z << 4) + offset; }

    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

    public int getChessboardDistance(ChunkPos other) { return Math.max(Math.abs(x - other.x), Math.abs(z - other.z)); }

    public int distanceSquared(ChunkPos other) {
        int dx = x - other.x, dz = z - other.z;
        return dx * dx + dz * dz;
    }

    /**
     * This stub hashes the packed long, so its hash values differ from the game's ChunkPos, which
     * mixes x and z with its own formula. Equal positions still hash equal.
     */
    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public boolean equals(Object other) { return this == other || other instanceof ChunkPos pos && x == pos.x && z == pos.z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
