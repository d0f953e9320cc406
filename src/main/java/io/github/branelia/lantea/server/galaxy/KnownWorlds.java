package io.github.branelia.lantea.server.galaxy;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.GateAddress;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Matches a dialed address to the planet it reaches, by the addresses the
 * planets themselves carry.
 */
public final class KnownWorlds {

	private KnownWorlds() {
	}

	/**
	 * The planet reached, named without its namespace. Empty when no planet
	 * carries the address.
	 */
	public static Optional<String> nameOf(ServerLevel from, GateAddress address) {
		for (Planet planet : PlanetLoader.current().all()) {
			// An address depends on the world seed and the config's random flag, so it is computed
			// on each call. A planet without an address is skipped.
			Optional<GateAddress> own = PlanetAddresses.of(planet, from.getSeed(), LanteaConfig.planetAddressesRandom());
			if (own.isPresent() && ConnectionLog.sameGate(own.get(), address)) {
				String id = planet.id();
				// Strips the namespace, so "ns:foo" gives "foo". An id without a colon is returned
				// whole, because indexOf gives -1.
				return Optional.of(id.substring(id.indexOf(':') + 1));
			}
		}
		return Optional.empty();
	}
}
