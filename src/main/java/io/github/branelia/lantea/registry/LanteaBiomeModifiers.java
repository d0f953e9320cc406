/*
 * Registers one biome modifier serializer in the lantea namespace, so biome modifier data files
 * whose type is lantea:ores decode into an OresBiomeModifier. The codec needs three fields: a
 * biome set, a placed-feature list and a generation step. The entry only exists once SERIALIZERS
 * is attached to the mod event bus.
 */
package io.github.branelia.lantea.registry;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.worldgen.OresBiomeModifier;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class LanteaBiomeModifiers {

    public static final DeferredRegister<MapCodec<? extends BiomeModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "lantea");

    /**
     * RecordCodecBuilder passes the grouped fields to the constructor in the order listed, so this
     * order must match OresBiomeModifier's parameter order.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeModifier>, MapCodec<OresBiomeModifier>> ORES =
            SERIALIZERS.register("ores", () -> RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Biome.LIST_CODEC.fieldOf("biomes").forGetter(OresBiomeModifier::biomes),
                    PlacedFeature.LIST_CODEC.fieldOf("features").forGetter(OresBiomeModifier::features),
                    GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(OresBiomeModifier::step)
            ).apply(instance, OresBiomeModifier::new)));

    private LanteaBiomeModifiers() {
    }
}
