package io.github.branelia.lantea.server.galaxy;

import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.server.gateroom.GateRoomLocator;
import io.github.branelia.lantea.worldgen.planet.GateSites;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Where a planet's gate stands. A gate without a column is the one found in the
 * gate room; a gate with a column stands at the site {@link GateSites} picks near
 * it, on the floor of the planet's gate structure there.
 */
public final class PlanetGates {

	private PlanetGates() {
	}

	/**
	 * Where the planet's gate stands; empty when the planet has no gate, its
	 * dimension is not valid or not loaded, or its structure is missing.
	 */
	public static Optional<GateLocation> location(MinecraftServer server, Planet planet) {
		// tryParse yields null for a malformed id, so the level lookup is skipped.
		ResourceLocation dimension = ResourceLocation.tryParse(planet.dimension());
		if (dimension == null || planet.gate().isEmpty()) {
			return Optional.empty();
		}
		ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
		if (level == null) {
			return Optional.empty();
		}
		Optional<Planet.Column> column = planet.gate().get().column();
		if (column.isEmpty()) {
			// The gate room's gate is used as found; the result is empty when the room has no
			// gate.
			return GateRoomLocator.gate(level)
					.map(pos -> new GateLocation(planet.dimension(), pos.getX(), pos.getY(), pos.getZ()));
		}
		// A placed gate is computed from its site and the structure's floor there.
		Optional<PlanetGateStructure> structure = PlanetGateStructure.of(server.registryAccess(), planet.id());
		if (structure.isEmpty()) {
			return Optional.empty();
		}
		GateHouse house = structure.get().house();
		ChunkGenerator generator = level.getChunkSource().getGenerator();
		RandomState random = level.getChunkSource().randomState();
		Planet.Column site =
				GateSites.gate(level.getSeed(), planet.id(), column.get(), house, generator, level, random);
		// The floor is measured at the house's origin, not at the gate's column. For example, a
		// floor of 64 and a gateY of 2 give y = 66.
		int floor = structure.get().floorAt(generator, level, random, house.originX(site), house.originZ(site));
		return Optional.of(new GateLocation(planet.dimension(), site.x(), floor + house.gateY(), site.z()));
	}
}
