/*
 * Checks how dimensions map to galaxies and which planets can be reached, first with the data
 * loaded when the test server starts and then after a /reload. Config changes made with
 * LanteaConfig.setPlanetOpen are undone in finally blocks. The datapack written into the world
 * folder is deleted and reloaded away, so the server returns to its starting data. The reload test
 * also follows a joined client: GalaxyHere.code gives the galaxy value the client was told, and
 * that value must change with the reload and come back afterward.
 */
package io.github.branelia.lantea.server.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.client.GalaxyHere;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** J82, J83: the galaxies and planets read from the data at start and on a reload, and a planet closed for the world. */
class GalaxiesAndPlanetsTest {

    @Test
    void theGalaxiesPlaceTheirWorldsAndLeaveTheRestAtHome() {
        // TestStart.server() is called only to start the server and load its data; its result is
        // not used.
        TestStart.server();
        assertEquals("lantea:pegasus", GalaxyLoader.current().galaxyOf("lantea:sudaria").id());
        assertEquals("lantea:milky_way", GalaxyLoader.current().galaxyOf("lantea:abydos").id());
        // The overworld also resolves to milky_way, the same galaxy as abydos.
        assertEquals("lantea:milky_way", GalaxyLoader.current().galaxyOf("minecraft:overworld").id());
    }

    @Test
    void aClosedPlanetIsUnreachableUntilOpenedAndEarthStays() {
        TestStart.server();
        try {
            LanteaConfig.setPlanetOpen("abydos", false);
            // After abydos is closed it is unreachable, yet all() still lists it. Closing hides a
            // planet without removing it from the loaded data.
            assertFalse(PlanetLoader.reachable("lantea:abydos"));
            assertTrue(PlanetLoader.all().byDimension("lantea:abydos").isPresent());
            LanteaConfig.setPlanetOpen("earth", false);
            // Closing earth does not take the overworld's planet out of current().
            assertTrue(PlanetLoader.current().byDimension("minecraft:overworld").isPresent());
        } finally {
            // Both planets are reopened whatever the asserts did, since the config outlasts this
            // test.
            LanteaConfig.setPlanetOpen("abydos", true);
            LanteaConfig.setPlanetOpen("earth", true);
        }
        assertTrue(PlanetLoader.reachable("lantea:abydos"));
    }

    @Test
    void aGalaxyFileAddedInTheWorldsDataPacksIsReadOnReloadAndToldToHisClient() throws IOException {
        MinecraftServer server = TestStart.server().server();
        ServerLevel overworld = server.overworld();
        // Ground and a joined client at the same point give the server a player to tell about
        // galaxy changes.
        TestStart.ground(overworld, -22999.5, 100, 4000.5);
        TestStart.joined(-22999.5, 100, 4000.5, 0);
        assertEquals(30, GalaxyHere.code(GlyphSet.MILKY_WAY).getAsInt(), "his client knows the overworld in the Milky Way");
        AdvancementHolder before = server.getAdvancements().get(JourneyAdvancements.PRACLARUSH_ADDRESS);

        // A pack in the world's datapacks folder puts the overworld in Pegasus.
        Path pack = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve("overworld_in_pegasus");
        // The file sits in the lantea namespace under lantea/galaxies. A pegasus.json there
        // listing minecraft:overworld adds the overworld to lantea:pegasus.
        Files.createDirectories(pack.resolve("data/lantea/lantea/galaxies"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 48, \"description\": \"The overworld in Pegasus\"}}");
        Files.writeString(pack.resolve("data/lantea/lantea/galaxies/pegasus.json"), "{\"dimensions\": [\"minecraft:overworld\"]}");
        try {
            // The reload is sent as the client player's command, and one server tick handles it
            // before the checks.
            Minecraft.getInstance().player.connection.sendCommand("reload");
            TestStart.server().tick(1);
            assertEquals("lantea:pegasus", GalaxyLoader.current().galaxyOf("minecraft:overworld").id());
            // athos stays in Pegasus, so the pack's file is merged with the class path's pegasus
            // file rather than replacing it.
            assertEquals("lantea:pegasus", GalaxyLoader.current().galaxyOf("lantea:athos").id(), "the class path's file still counts");
            assertEquals(14, GalaxyHere.code(GlyphSet.MILKY_WAY).getAsInt(), "his client is told his galaxy again");
            AdvancementHolder after = server.getAdvancements().get(JourneyAdvancements.PRACLARUSH_ADDRESS);
            // A different holder shows the reload rebuilt the advancements, and the rebuilt
            // description carries one argument, the address.
            assertNotSame(before, after, "the advancements are read again");
            TranslatableContents description = assertInstanceOf(TranslatableContents.class,
                    after.value().display().orElseThrow().getDescription().getContents());
            assertEquals(1, description.getArgs().length, "the address is written into the new advancement's description");
        } finally {
            // Paths are deleted deepest first, files before their folders, because File.delete
            // leaves a folder that is not empty.
            try (Stream<Path> files = Files.walk(pack)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            // A second reload drops the deleted pack. The asserts after the finally check that the
            // overworld's galaxy and the client's value are back to their starting values.
            Minecraft.getInstance().player.connection.sendCommand("reload");
            TestStart.server().tick(1);
        }
        assertEquals("lantea:milky_way", GalaxyLoader.current().galaxyOf("minecraft:overworld").id());
        assertEquals(30, GalaxyHere.code(GlyphSet.MILKY_WAY).getAsInt());
    }
}
