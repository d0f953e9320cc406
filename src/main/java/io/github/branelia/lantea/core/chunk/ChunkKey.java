package io.github.branelia.lantea.core.chunk;

/** One chunk, by its chunk coordinates (block coordinates divided by 16, rounded down). */
public record ChunkKey(int x, int z) {

    /** The chunk holding the block at {@code blockX}, {@code blockZ}. */
    public static ChunkKey ofBlock(int blockX, int blockZ) {
        // Floor division puts block -1 in chunk -1, not in chunk 0.
        return new ChunkKey(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
    }
}
