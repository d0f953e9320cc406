/*
 * Tests the ore biome modifiers in two ways. The parameterized test scans a 32 by 32 column area
 * at x 96000, z -96000 of the overworld, the nether and the end, from the minimum to the maximum
 * build height, and expects at least one block of each ore listed for that level. The second test
 * builds an OresBiomeModifier by hand for one biome and one placeholder feature. It calls modify
 * directly to show that the feature is added only for the named biome and only in the ADD phase,
 * and that the modifier's codec is the registered ORES one.
 */
package io.github.branelia.lantea.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaBiomeModifiers;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * J36 the ore biome modifiers: the ground of the overworld, the nether and the end is generated with the mod's ores in
 * the blocks they replace there; the placements go into the biomes each modifier names, in the add phase only (test
 * region x 96000, z -96000 of each level).
 */
class OresBiomeModifierJobTest {

    static Stream<Arguments> levels() {
        // Each argument pairs a level key with the ores expected in that level.
        return Stream.of(
                Arguments.of(Level.OVERWORLD, List.of(LanteaBlocks.NAQUADAH_ORE, LanteaBlocks.DEEPSLATE_NAQUADRIA_ORE)),
                Arguments.of(Level.NETHER, List.of(LanteaBlocks.BLACKSTONE_NAQUADAH_ORE, LanteaBlocks.BLACKSTONE_NAQUADRIA_ORE)),
                Arguments.of(Level.END, List.of(LanteaBlocks.TRINIUM_ORE)));
    }

    @ParameterizedTest
    @MethodSource("levels")
    void eachLevelsGroundIsGeneratedWithItsOres(ResourceKey<Level> dimension, List<DeferredBlock<Block>> ores) {
        ServerLevel level = TestStart.server().server().getLevel(dimension);
        // One mutable position is reused for every block of the scan.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (DeferredBlock<Block> ore : ores) {
            int found = 0;
            // 32 x values by 32 z values give 1024 columns, each scanned over the level's full
            // height.
            for (int x = 96000; x < 96032; x++) {
                for (int z = -96000; z < -95968; z++) {
                    // Reading block states through the server level loads the chunks, generating
                    // them where needed, so the ores counted come from generation.
                    for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) if (level.getBlockState(pos.set(x, y, z)).is(ore.get())) found++;
                }
            }
            // The count is kept per ore, so a missing ore fails even when the other ore of its
            // level is present.
            assertTrue(found > 0, ore.getId() + " in " + dimension.location());
        }
    }

    @Test
    void orePlacementsAreAddedToTheNamedBiomesInTheAddPhaseOnly() {
        var biomes = TestStart.server().server().registryAccess().registryOrThrow(Registries.BIOME).holders().toList();
        // Any two biome holders from the registry will do; only whether each is in the modifier's
        // biome set matters.
        Holder<Biome> named = biomes.get(0);
        Holder<Biome> other = biomes.get(1);
        // This placed feature wraps a direct holder of null with no placements; it is only passed
        // through and compared, never generated.
        Holder<PlacedFeature> ore = Holder.direct(new PlacedFeature(Holder.direct(null), List.of()));
        OresBiomeModifier modifier = new OresBiomeModifier(HolderSet.direct(named), HolderSet.direct(ore),
                GenerationStep.Decoration.UNDERGROUND_ORES);

        // Starting from empty generation settings means any feature present afterwards came from
        // the modifier.
        var builder = ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(new ModifiableBiomeInfo.BiomeInfo(BiomeGenerationSettings.EMPTY));
        // The named biome in the MODIFY phase, and then an unnamed biome in the ADD phase, must
        // both leave the settings unchanged.
        modifier.modify(named, BiomeModifier.Phase.MODIFY, builder);
        modifier.modify(other, BiomeModifier.Phase.ADD, builder);
        assertTrue(builder.getGenerationSettings().getFeatures(GenerationStep.Decoration.UNDERGROUND_ORES).isEmpty());
        // Only the named biome in the ADD phase adds the feature, exactly once.
        modifier.modify(named, BiomeModifier.Phase.ADD, builder);
        assertEquals(List.of(ore), builder.getGenerationSettings().getFeatures(GenerationStep.Decoration.UNDERGROUND_ORES));
        assertEquals(LanteaBiomeModifiers.ORES.get(), modifier.codec());
    }
}
