// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

/** A kind of placement step, registered by name; the game's own are listed here. */
public interface PlacementModifierType<P extends PlacementModifier> {
    PlacementModifierType<CountPlacement> COUNT = () -> CountPlacement.CODEC;
    PlacementModifierType<InSquarePlacement> IN_SQUARE = () -> InSquarePlacement.CODEC;
    PlacementModifierType<HeightRangePlacement> HEIGHT_RANGE = () -> HeightRangePlacement.CODEC;
    PlacementModifierType<HeightmapPlacement> HEIGHTMAP = () -> HeightmapPlacement.CODEC;
    PlacementModifierType<RarityFilter> RARITY_FILTER = () -> RarityFilter.CODEC;
    PlacementModifierType<BiomeFilter> BIOME = () -> BiomeFilter.CODEC;

    MapCodec<P> codec();
}
