/*
 * Checks the server settings file kept inside the world folder, at
 * serverconfig/lantea-server.toml. The file's text and the loaded connection policy must both show
 * 9. Closing a planet must write its name to the file, and reopening it must remove the name
 * again. ConfigMoves must report that both moves happened for this server.
 */
package io.github.branelia.lantea.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** J105: the world keeps its own server settings, which a change writes to, and its old defaults are moved once. */
class WorldConfigTest {

    @Test
    void aNewWorldStartsFromTheSharedSettingsFile() throws Exception {
        Path own = TestStart.server().server().getWorldPath(new LevelResource("serverconfig")).resolve("lantea-server.toml");
        assertTrue(Files.readString(own).contains("maxConcurrent = 9"));
        assertEquals(9, LanteaConfig.connectionPolicy().maxConcurrent());
    }

    @Test
    void theWorldHasItsOwnSettingsFileThatChangesAreWrittenTo() throws Exception {
        MinecraftServer server = TestStart.server().server();
        Path own = server.getWorldPath(new LevelResource("serverconfig")).resolve("lantea-server.toml");
        assertTrue(Files.exists(own));
        try {
            // Closing heliopolis puts its quoted name into the file. Reopening it in finally runs
            // even if the check fails, and the line after the try confirms the name is gone.
            LanteaConfig.setPlanetOpen("heliopolis", false);
            assertTrue(Files.readString(own).contains("\"heliopolis\""));
        } finally {
            LanteaConfig.setPlanetOpen("heliopolis", true);
        }
        assertFalse(Files.readString(own).contains("\"heliopolis\""));
        assertTrue(ConfigMoves.of(server).galaxyCostMoved());
        assertTrue(ConfigMoves.of(server).dhdIdleMoved());
    }
}
