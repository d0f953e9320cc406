/*
 * For each loaded level, collects the planet of every planet gate structure that the level's
 * generator has placements for. The result is compared with the one planet registered for that
 * dimension, or with none for the overworld.
 */
package io.github.branelia.lantea.server.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** J86: each planet's world places its own planet's gate and no other; Earth places none of them. */
class PlanetGateWorldsTest {

    @Test
    void eachWorldPlacesOnlyItsOwnPlanetsGate() {
        var server = TestStart.server().server();
        var structures = server.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (ServerLevel level : server.getAllLevels()) {
            var state = level.getChunkSource().getGeneratorState();
            // A structure counts for a level when the level's generator state has placements for
            // it. Only PlanetGateStructure entries are kept.
            List<String> gates = structures.entrySet().stream()
                    .filter(entry -> !state.getPlacementsForStructure(structures.getHolderOrThrow(entry.getKey())).isEmpty())
                    .map(entry -> entry.getValue())
                    .filter(PlanetGateStructure.class::isInstance)
                    .map(structure -> ((PlanetGateStructure) structure).planet())
                    .toList();
            // The expected list holds at most one planet id. It is empty for the overworld and for
            // any dimension no planet claims.
            List<String> own = level.dimension().equals(Level.OVERWORLD) ? List.of()
                    : PlanetLoader.current().byDimension(level.dimension().location().toString()).map(Planet::id).stream().toList();
            assertEquals(own, gates, level.dimension().location().toString());
        }
    }
}
