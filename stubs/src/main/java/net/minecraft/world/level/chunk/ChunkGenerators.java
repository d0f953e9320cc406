// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/** The game's chunk generator types, registered by name. */
public final class ChunkGenerators {
    public static final MapCodec<NoiseBasedChunkGenerator> NOISE = NoiseBasedChunkGenerator.CODEC;

    private ChunkGenerators() {}
}
