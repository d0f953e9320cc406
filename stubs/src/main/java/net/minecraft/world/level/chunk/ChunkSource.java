// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements AutoCloseable {
    @Nullable
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    @Nullable
    public LevelChunk getChunk(int x, int z, boolean create) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, create); }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return getChunk(x, z, false); }

    public boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }

    public abstract BlockGetter getLevel();

    public abstract LevelLightEngine getLightEngine();

    public abstract int getLoadedChunksCount();

    @Override
    public void close() {}
}
