package io.github.branelia.lantea.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaBiomeModifiers;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

import org.junit.jupiter.api.Test;

/**
 * J36 the ore biome modifier: the overworld's land is generated with the mod's ores; its placements go into the biomes
 * it names, in the add phase only (overworld test region x 96000, z -96000).
 */
class OresBiomeModifierJobTest {

    @Test
    void theOverworldsStoneIsGeneratedWithTheModsOres() {
        LevelChunk chunk = TestStart.server().server().overworld().getChunk(6000, -6000);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int ores = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = -48; y <= 48; y++) if (chunk.getBlockState(pos.set(96000 + x, y, -96000 + z)).is(LanteaBlocks.NAQUADAH_ORE.get())) ores++;
            }
        }
        assertTrue(ores > 0, "naquadah ore in the stone");
    }

    @Test
    void orePlacementsAreAddedToTheNamedBiomesInTheAddPhaseOnly() {
        var biomes = TestStart.server().server().registryAccess().registryOrThrow(Registries.BIOME).holders().toList();
        Holder<Biome> named = biomes.get(0);
        Holder<Biome> other = biomes.get(1);
        Holder<PlacedFeature> ore = Holder.direct(new PlacedFeature(Holder.direct(null), List.of()));
        OresBiomeModifier modifier = new OresBiomeModifier(HolderSet.direct(named), HolderSet.direct(ore),
                GenerationStep.Decoration.UNDERGROUND_ORES);

        var builder = ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(new ModifiableBiomeInfo.BiomeInfo(BiomeGenerationSettings.EMPTY));
        modifier.modify(named, BiomeModifier.Phase.MODIFY, builder);
        modifier.modify(other, BiomeModifier.Phase.ADD, builder);
        assertTrue(builder.getGenerationSettings().getFeatures(GenerationStep.Decoration.UNDERGROUND_ORES).isEmpty());
        modifier.modify(named, BiomeModifier.Phase.ADD, builder);
        assertEquals(List.of(ore), builder.getGenerationSettings().getFeatures(GenerationStep.Decoration.UNDERGROUND_ORES));
        assertEquals(LanteaBiomeModifiers.ORES.get(), modifier.codec());
    }
}
