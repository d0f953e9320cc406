/*
 * Holds an immutable list of planets with lookups by id, dimension and map-room panel. `open`
 * drops closed planets, and `id` normalises names into namespaced ids.
 */
package io.github.branelia.lantea.core.galaxy;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public record Planets(List<Planet> all) {

    public static final Planets NONE = new Planets(List.of());

    public static final String EARTH = "minecraft:overworld";

    public Planets {
        // Copying rejects null planets and stops later changes to the caller's list from leaking
        // in.
        all = List.copyOf(all);
    }

    /**
     * With duplicate ids, the earliest planet in the list wins.
     */
    public Optional<Planet> byId(String id) {
        return all.stream()
                .filter(planet -> planet.id().equals(id))
                .findFirst();
    }

    public Optional<Planet> byDimension(String dimension) {
        return all.stream()
                .filter(planet -> planet.dimension().equals(dimension))
                .findFirst();
    }

    public Optional<Planet> onMapRoomPanel(int panel) {
        return all.stream()
                .filter(planet -> planet.mapRoom().orElse(-1) == panel)
                .findFirst();
    }

    /**
     * Closed names are normalised through `id` before matching. The planet in the overworld
     * dimension is kept even when it is listed as closed.
     */
    public Planets open(Collection<String> closed) {
        if (closed.isEmpty()) {
            return this;
        }
        Set<String> ids = closed.stream().map(Planets::id).collect(Collectors.toSet());
        return new Planets(all.stream()
                .filter(planet -> EARTH.equals(planet.dimension()) || !ids.contains(planet.id()))
                .toList());
    }

    /**
     * Names are trimmed first. A name without a namespace gets "lantea:", so " abydos " becomes
     * "lantea:abydos", while "minecraft:x" is kept as is.
     */
    public static String id(String name) {
        var trimmed = name.trim();
        return trimmed.contains(":") ? trimmed : "lantea:" + trimmed;
    }
}
