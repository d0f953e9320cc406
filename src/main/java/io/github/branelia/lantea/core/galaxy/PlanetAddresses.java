/*
 * Picks the gate address a planet uses in a given world. It is either the planet's own address or
 * one drawn from a random source seeded by the world seed and the planet id.
 */
package io.github.branelia.lantea.core.galaxy;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.registry.AddressAllocator;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Random;

public final class PlanetAddresses {

    private PlanetAddresses() {}

    public static Optional<GateAddress> of(Planet planet, long worldSeed, boolean randomised) {
        if (planet.gate().isEmpty()) {
            return Optional.empty();
        }
        var canonical = planet.gate().get().address();
        // When randomisation is off, the planet's own address is used unchanged.
        if (!randomised) {
            return Optional.of(canonical);
        }
        // The world seed is XORed with a hash of the planet id, so each planet gets its own
        // sequence, and that sequence repeats for the same world.
        var random = new Random(worldSeed ^ mix(planet.id()));
        // If the allocator yields no address, the planet falls back to its own address.
        return AddressAllocator.allocate(
                        canonical.glyphSet(), random::nextInt, address -> false)
                .or(() -> Optional.of(canonical));
    }

    public static Planet forWorld(Planet planet, long worldSeed, boolean randomised) {
        // A planet with no gate is returned as is.
        return of(planet, worldSeed, randomised)
                .map(address -> planet.withGate(
                        planet.gate().map(gate -> gate.withAddress(address))))
                .orElse(planet);
    }

    /**
     * Applies a polynomial hash over the UTF-8 bytes, then shift-XOR and multiply rounds to spread
     * the bits before they are combined with the seed.
     */
    private static long mix(String id) {
        long h = 1125899906842597L;
        for (var b : id.getBytes(StandardCharsets.UTF_8)) {
            h = h * 31 + b;
        }
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }
}
