/*
 * Adds the configured placed features to matching biomes during NeoForge's ADD phase, at the
 * record's decoration step, unless any mod id in the stand-down list is loaded.
 */
package io.github.branelia.lantea.worldgen;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.registry.LanteaBiomeModifiers;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/**
 * Adds Lantea's ore placements to the given biomes, unless a mod that
 * provides its own ore generation is loaded.
 */
public record OresBiomeModifier(
        HolderSet<Biome> biomes,
        HolderSet<PlacedFeature> features,
        GenerationStep.Decoration step)
        implements BiomeModifier {

    /** Mods whose presence turns these ore placements off. */
    private static final List<String> STANDING_DOWN_FOR = List.of(
            "gtceu",
            "tfc");

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Each biome is visited in every phase, so other phases and biomes outside the set return
        // without touching the builder.
        if (phase != Phase.ADD || !biomes.contains(biome)) {
            return;
        }

        // One loaded id is enough to skip the biome, and the check repeats for each biome.
        boolean bundledBySomeone = STANDING_DOWN_FOR.stream().anyMatch(ModList.get()::isLoaded);
        if (bundledBySomeone) {
            return;
        }
        // Features are appended in the holder set's order, and an empty set adds nothing.
        for (Holder<PlacedFeature> feature : features) {
            builder.getGenerationSettings().addFeature(step, feature);
        }
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        // The codec comes from the ORES registry entry rather than being built here.
        return LanteaBiomeModifiers.ORES.get();
    }
}
