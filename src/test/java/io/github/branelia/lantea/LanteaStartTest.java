/*
 * Two JUnit tests run against the one game that TestStart.server() starts and all tests share. The
 * first checks that the mod is loaded, that the DHD block sits under its registry key, that the
 * abydos dimension exists, and how many planets were read. The second runs the registry list
 * command from the console and then as the joined player. It checks that the player's chat gains
 * exactly as many lines as the console answer had.
 */
package io.github.branelia.lantea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.util.List;

import net.minecraft.client.Minecraft;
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
        // The first call in a run starts the game, and later calls reuse it, so state left by
        // other tests is visible here.
        StandInLauncher start = TestStart.server();
        assertTrue(ModList.get().isLoaded(Lantea.MOD_ID));
        assertEquals(ResourceLocation.fromNamespaceAndPath("lantea", "dhd"), BuiltInRegistries.BLOCK.getKey(LanteaBlocks.DHD.get()));
        // Every planet of the data has a level, and the planets are read on start.
        assertNotNull(start.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "abydos"))));
        // This count must match the planet data; adding or removing a planet makes this assertion
        // fail.
        assertEquals(9, PlanetLoader.current().all().size());
    }

    @Test
    void theRegistryListCommandAnswersTheConsoleAndThePlayersChat() {
        List<String> answer = TestStart.server().command("/lantea registry list");
        assertFalse(answer.isEmpty());
        // Typed by the joined player, the answer comes back to its client's chat, line for line.
        int before = Minecraft.getInstance().gui.chatMessages().size();
        // The client's sendCommand takes the command without its leading slash, unlike the console
        // string above.
        Minecraft.getInstance().player.connection.sendCommand("lantea registry list");
        // The chat count is read before and after, so only the lines this command added are
        // counted, which makes the check depend on no other chat message landing in between.
        assertEquals(answer.size(), Minecraft.getInstance().gui.chatMessages().size() - before);
    }
}
