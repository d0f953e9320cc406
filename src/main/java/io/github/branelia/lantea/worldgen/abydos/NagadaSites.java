/*
 * Shares a town site between the two stages that need it: keep stores one Town under both the
 * structure state and the chunk generator, and placement and structure each read it back by the
 * key they hold. Lookups give an empty Optional until keep has run for that key.
 */
package io.github.branelia.lantea.worldgen.abydos;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Nagada's town sites, remembered weakly both by structure state, for placement, and by
 * chunk generator, for the structure itself.
 */
public final class NagadaSites {

    public record Town(Planet.Column centre, Planet.Column temple) {}

    /**
     * Weak keys let an entry go once its state or generator is no longer referenced elsewhere; the
     * synchronised wrapper guards the WeakHashMap across generation threads.
     */
    private static final Map<ChunkGeneratorStructureState, Town> BY_STATE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ChunkGenerator, Town> BY_GENERATOR =
            Collections.synchronizedMap(new WeakHashMap<>());

    private NagadaSites() {}

    public static void keep(ChunkGeneratorStructureState state, ChunkGenerator generator, Town town) {
        BY_STATE.put(state, town);
        BY_GENERATOR.put(generator, town);
    }

    static Optional<Town> of(ChunkGeneratorStructureState state) {
        return Optional.ofNullable(BY_STATE.get(state));
    }

    static Optional<Town> of(ChunkGenerator generator) {
        return Optional.ofNullable(BY_GENERATOR.get(generator));
    }
}
