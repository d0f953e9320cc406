// Part of the stand-in for the game.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The placed features of a biome, one list per decoration step. */
public record BiomeGenerationSettings(List<List<Holder<PlacedFeature>>> features) {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
}
