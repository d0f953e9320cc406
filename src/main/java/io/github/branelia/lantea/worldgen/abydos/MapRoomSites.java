package io.github.branelia.lantea.worldgen.abydos;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * The site of every map room, kept where the worldgen hooks can reach it.
 *
 * <p>Each room is recorded under two keys: the structure state drives placement,
 * while the generator is what the structure's generation point is given.
 *
 * <p>Both are weak, so a room leaves with its world.
 */
public final class MapRoomSites {

    /** The room's centre and the temple it faces. */
    public record Room(Planet.Column centre, Planet.Column temple) {}

    /**
     * Synchronized because placement and generation run on several worldgen threads.
     */
    private static final Map<ChunkGeneratorStructureState, Room> BY_STATE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ChunkGenerator, Room> BY_GENERATOR =
            Collections.synchronizedMap(new WeakHashMap<>());

    private MapRoomSites() {}

    /** Records a room wherever worldgen will later look for it. */
    public static void keep(
            final ChunkGeneratorStructureState state, final ChunkGenerator generator, final Room room) {
        // Until keep has run for a state and generator, both lookups return empty, so neither the
        // placement nor the generation point fires.
        BY_STATE.put(state, room);
        // The two puts are separate; a reader on another thread may see one map updated before the
        // other.
        BY_GENERATOR.put(generator, room);
    }

    static Optional<Room> of(final ChunkGeneratorStructureState state) {
        return Optional.ofNullable(BY_STATE.get(state));
    }

    static Optional<Room> of(final ChunkGenerator generator) {
        return Optional.ofNullable(BY_GENERATOR.get(generator));
    }
}
