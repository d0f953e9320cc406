// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** A biome's information, which biome modifiers rebuild phase by phase. */
public class ModifiableBiomeInfo {
    private BiomeInfo info;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) { this.info = originalBiomeInfo; }

    public BiomeInfo get() { return info; }

    /** Runs each modifier over the biome in every phase and keeps the result. */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers) {
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(info);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            for (BiomeModifier modifier : modifiers) modifier.modify(biome, phase, builder);
        }
        info = builder.build();
    }

    /**
     * In this stub, the biome info holds only generation settings; NeoForge's also carries
     * climate, special effects and mob spawn settings, which modifiers can change.
     */
    public record BiomeInfo(BiomeGenerationSettings generationSettings) {
        public static class Builder {
            private final BiomeGenerationSettingsBuilder generationSettings;

            private Builder(BiomeGenerationSettingsBuilder generationSettings) { this.generationSettings = generationSettings; }

            public static Builder copyOf(BiomeInfo original) { return new Builder(new BiomeGenerationSettingsBuilder(original.generationSettings())); }

            public BiomeGenerationSettingsBuilder getGenerationSettings() { return generationSettings; }

            public BiomeInfo build() { return new BiomeInfo(generationSettings.build()); }
        }
    }

    public static class BiomeGenerationSettingsBuilder {
        private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

        public BiomeGenerationSettingsBuilder(BiomeGenerationSettings original) {
            for (List<Holder<PlacedFeature>> step : original.features()) features.add(new ArrayList<>(step));
        }

        public BiomeGenerationSettingsBuilder addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
            while (features.size() <= step.ordinal()) features.add(new ArrayList<>());
            features.get(step.ordinal()).add(feature);
            return this;
        }

        public List<Holder<PlacedFeature>> getFeatures(GenerationStep.Decoration step) {
            return step.ordinal() < features.size() ? features.get(step.ordinal()) : List.of();
        }

        public BiomeGenerationSettings build() {
            List<List<Holder<PlacedFeature>>> copy = new ArrayList<>();
            for (List<Holder<PlacedFeature>> step : features) copy.add(List.copyOf(step));
            return new BiomeGenerationSettings(copy);
        }
    }
}
