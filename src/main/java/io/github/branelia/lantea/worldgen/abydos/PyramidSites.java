package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.abydos.PyramidSite;
import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.slf4j.Logger;

/**
 * Where a planet's gate stands, searched once and handed to every place that must stand
 * on it.
 *
 * Keyed by the level seed as well as the planet and the named column, so that a second
 * world in the same JVM cannot inherit the site of the first.
 */
public final class PyramidSites
{
    /** What makes a site answer for one world rather than any world where this planet once stood. */
    private record Key(long seed, String planet, Planet.Column named) {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Static, so it lasts as long as the JVM; this is why the seed is part of the key.
     */
    private static final Map<Key, Planet.Column> FOUND = new HashMap<>();

    private PyramidSites()
    {
    }

    /**
     * The gate site of this planet near this named column in this world, searched on
     * first need and kept.
     */
    public static synchronized Planet.Column gate(long seed, String planet, Planet.Column named,
                                                  ChunkGenerator generator, LevelHeightAccessor height, RandomState random)
    {
        // The search runs under the lock. Concurrent callers wait for the first result instead of
        // searching again, and each key is searched at most once.
        return FOUND.computeIfAbsent(new Key(seed, planet, named), key -> search(planet, named, generator, height, random));
    }

    /**
     * Searches the most level ground near the named column, using the generator's surface
     * heights, and logs where it was found and how long it took.
     */
    public static Planet.Column search(String planet, Planet.Column named, ChunkGenerator generator,
                                       LevelHeightAccessor height, RandomState random)
    {
        long started = System.nanoTime();

        // Heights come from the generator rather than from placed blocks, so this works before the
        // chunks around the column exist.
        Planet.Column site = PyramidSite.find(named,
            (x, z) -> generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random));

        LOGGER.info("The gate of {} stands at {} {} on the most level ground near {} {}, found in {} ms",
            planet, site.x(), site.z(), named.x(), named.z(), (System.nanoTime() - started) / 1_000_000L);

        return site;
    }

    /**
     * Remembers a site found elsewhere, so that later lookups for the same key return it.
     */
    public static synchronized void keep(long seed, String planet, Planet.Column named, Planet.Column site)
    {
        // This overwrites any site already kept for the key, including one found by searching.
        FOUND.put(new Key(seed, planet, named), site);
    }
}
