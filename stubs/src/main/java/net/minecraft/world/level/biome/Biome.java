// Part of the stand-in for the game.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/** A biome: the features it places, which biome modifiers may add to. */
public final class Biome {
    public static final Codec<Holder<Biome>> CODEC = RegistryFixedCodec.create(Registries.BIOME);
    public static final Codec<HolderSet<Biome>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.BIOME);
    /** A biome as its data file writes it: of its fields, the stand-in reads the placed features of each decoration step. */
    public static final Codec<Biome> DIRECT_CODEC = net.minecraft.world.level.levelgen.placement.PlacedFeature.LIST_CODEC.listOf()
            .optionalFieldOf("features", java.util.List.of())
            .xmap(steps -> new Biome(new BiomeGenerationSettings(steps.stream().map(step -> step.stream().toList()).toList())),
                    biome -> biome.getGenerationSettings().features().stream().map(HolderSet::direct).map(step -> (HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>) step).toList())
            .codec();

    private final ModifiableBiomeInfo modifiableBiomeInfo;

    public Biome(BiomeGenerationSettings generationSettings) {
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(generationSettings));
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() { return modifiableBiomeInfo; }

    public BiomeGenerationSettings getGenerationSettings() { return modifiableBiomeInfo.get().generationSettings(); }
}
