package io.github.branelia.lantea.worldgen.arkhan;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * The ruins' site column per structure state and per chunk generator, held
 * weakly so the keys can be collected.
 */
public final class RuinsSites {
    /**
     * Wrapped because WeakHashMap isn't thread-safe on its own; weak keys let discarded states be
     * collected.
     */
    private static final Map<ChunkGeneratorStructureState, Planet.Column> BY_STATE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ChunkGenerator, Planet.Column> BY_GENERATOR =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RuinsSites() {
    }

    /** Records the site for both the structure state and the generator. */
    public static void keep(final ChunkGeneratorStructureState state, final ChunkGenerator generator,
            final Planet.Column ruins) {
        // A later keep for the same state or generator replaces the earlier site.
        BY_STATE.put(state, ruins);
        BY_GENERATOR.put(generator, ruins);
    }

    /**
     * Package-private; it is read by RuinsPlacement when choosing the chunk.
     */
    static Optional<Planet.Column> of(final ChunkGeneratorStructureState state) {
        return Optional.ofNullable(BY_STATE.get(state));
    }

    /** The site recorded for a generator, if any. */
    public static Optional<Planet.Column> of(final ChunkGenerator generator) {
        return Optional.ofNullable(BY_GENERATOR.get(generator));
    }
}
