// Part of the stand-in for the game.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

/** The game's biome source types, registered by name. */
public final class BiomeSources {
    public static final MapCodec<FixedBiomeSource> FIXED = FixedBiomeSource.CODEC;
    public static final MapCodec<CheckerboardColumnBiomeSource> CHECKERBOARD = CheckerboardColumnBiomeSource.CODEC;

    private BiomeSources() {}
}
