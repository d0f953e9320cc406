package io.github.branelia.lantea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

class LanteaStartTest {

    @Test
    void theStartLoadsTheModItsRegistriesAndItsWorlds() {
        StandInLauncher start = TestStart.server();
        assertTrue(ModList.get().isLoaded(Lantea.MOD_ID));
        assertEquals(ResourceLocation.fromNamespaceAndPath("lantea", "dhd"), BuiltInRegistries.BLOCK.getKey(LanteaBlocks.DHD.get()));
        // Every planet of the data has a level, and the planets are read on start.
        assertNotNull(start.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "abydos"))));
        assertEquals(9, PlanetLoader.current().all().size());
    }

    @Test
    void theRegistryListCommandAnswers() {
        assertFalse(TestStart.server().command("/lantea registry list").isEmpty());
    }
}
