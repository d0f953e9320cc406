// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

/** Keeps the position where the biome there places the feature being placed. */
public class BiomeFilter extends PlacementFilter {
    private static final BiomeFilter INSTANCE = new BiomeFilter();
    public static final MapCodec<BiomeFilter> CODEC = MapCodec.unit(() -> INSTANCE);

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        PlacedFeature feature = context.topFeature().orElseThrow(() -> new IllegalStateException("A biome filter was asked outside a placed feature"));
        Holder<Biome> biome = context.getLevel().getBiome(pos);
        // This reads the biome's own generation settings, whereas the game asks the chunk
        // generator for that biome's settings.
        return biome != null && biome.value().getGenerationSettings().features().stream().anyMatch(step -> step.stream().anyMatch(f -> f.value() == feature));
    }

    @Override
    public PlacementModifierType<?> type() { return PlacementModifierType.BIOME; }
}
