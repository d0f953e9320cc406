package io.github.branelia.lantea.worldgen.nox;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * The camp column recorded for each structure state and chunk generator.
 *
 * <p>Both maps hold their keys weakly, so entries go away with the generator
 * and state they belong to.
 */
public final class CampSites {

    /**
     * Wrapped in synchronized maps so that puts and gets from different threads act on one
     * consistent map.
     */
    private static final Map<ChunkGeneratorStructureState, Planet.Column> BY_STATE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ChunkGenerator, Planet.Column> BY_GENERATOR = Collections.synchronizedMap(new WeakHashMap<>());

    private CampSites() {}

    /**
     * Records where the camp stands, for both the placement and the structure.
     */
    public static void keep(ChunkGeneratorStructureState state, ChunkGenerator generator, Planet.Column camp) {
        // Another call with the same state or generator replaces the earlier column. The two maps
        // are written one after the other, not as one step.
        BY_STATE.put(state, camp);
        BY_GENERATOR.put(generator, camp);
    }

    /**
     * Empty until keep has been called for this state.
     */
    static Optional<Planet.Column> of(ChunkGeneratorStructureState state) {
        return Optional.ofNullable(BY_STATE.get(state));
    }

    public static Optional<Planet.Column> of(ChunkGenerator generator) {
        return Optional.ofNullable(BY_GENERATOR.get(generator));
    }
}
