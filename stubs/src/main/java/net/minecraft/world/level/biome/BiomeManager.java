// Part of the stand-in for the game.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Reads biomes at block positions from a source of quart-position biomes. */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource) { this.noiseBiomeSource = noiseBiomeSource; }

    public Holder<Biome> getBiome(BlockPos pos) { return noiseBiomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
