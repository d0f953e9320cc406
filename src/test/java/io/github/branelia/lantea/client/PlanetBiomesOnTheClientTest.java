/*
 * For each planet named in ValueSource, the joined player is moved near the planet's gate and the
 * test checks that his client sees the same biomes as the server. After 40 ticks, the client
 * level's dimension must match the server's. Nine sample points around the player must then give
 * equal biomes on both sides. The finally block always moves the joined player back.
 */
package io.github.branelia.lantea.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * J95, J97: the joined player stays on Nox and on PXY-887, whose client views read the biomes around him each tick: the
 * client has them from the chunks the server sent.
 */
class PlanetBiomesOnTheClientTest {

    @ParameterizedTest
    @ValueSource(strings = {"nox", "pxy887"})
    void theJoinedPlayerStaysOnThePlanetWithItsBiomesOnHisClient(String planet) {
        ServerLevel level = WorldsCommands.level(planet);
        Planet.Column gate = PlanetSites.of(level).gate().orElseThrow();
        // The player stands 2 blocks east and 8 blocks south of the gate column, on top of the
        // motion-blocking height there.
        int x = gate.x() + 2, z = gate.z() + 8;
        try {
            TestStart.joined(level, x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 180);
            TestStart.server().tick(40);
            Minecraft minecraft = Minecraft.getInstance();
            assertEquals(level.dimension(), minecraft.level.dimension());
            // Offsets of -12, 0 and 12 on both X and Z give a 3 by 3 grid of points around the
            // player's block. The biomes are compared at each of the nine points.
            for (int dx = -12; dx <= 12; dx += 12) {
                for (int dz = -12; dz <= 12; dz += 12) {
                    var at = minecraft.player.blockPosition().offset(dx, 0, dz);
                    assertEquals(level.getBiome(at), minecraft.level.getBiome(at), at.toString());
                }
            }
        } finally {
            // The player is returned to a fixed position with no level given, whatever the
            // assertions did.
            TestStart.joined(84500.5, 100, 80500.5, 0);
        }
    }
}
