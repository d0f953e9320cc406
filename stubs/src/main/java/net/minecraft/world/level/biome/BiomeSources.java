// Part of the stand-in for the game.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

/** The game's biome source types, registered by name. */
public final class BiomeSources {
    public static final MapCodec<FixedBiomeSource> FIXED = FixedBiomeSource.CODEC;

    private BiomeSources() {}
}
