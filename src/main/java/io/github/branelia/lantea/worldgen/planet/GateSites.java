package io.github.branelia.lantea.worldgen.planet;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.galaxy.GateSite;
import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.slf4j.Logger;

/**
 * Remembers where on each world the gate stands, so the search runs once per
 * seed, planet and named column.
 */
public final class GateSites {

    private GateSites() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The seed is part of the key: a site found for one world must not serve
     *  another world with a different seed. */
    private record Key(long seed, String planet, Planet.Column named) {}

    /** Sites found or kept so far. */
    private static final Map<Key, Planet.Column> FOUND = new HashMap<>();

    /**
     * How far a submerged column's ground is lowered below its sea floor, so
     * sea columns rank below dry land.
     */
    private static final int UNDER_WATER = 32;

    /**
     * Biomes the gate prefers to stand in, when the generator can produce any
     * of them.
     */
    public static final TagKey<Biome> OPEN_GROUND = TagKey.create(Registries.BIOME,
        ResourceLocation.fromNamespaceAndPath("lantea", "open_ground"));

    /** The block height at which a column's biome is sampled for open ground. */
    private static final int OPEN_GROUND_HEIGHT = 72;

    /**
     * Where the gate stands near the named column: searched once, then
     * remembered.
     */
    public static synchronized Planet.Column gate(long seed, String planet, Planet.Column named,
                                                  GateHouse house,
                                                  ChunkGenerator generator, LevelHeightAccessor height,
                                                  RandomState random) {
        // The lock covers the whole search, so concurrent callers wait rather than search twice.
        // Only the first call's generator, house and random decide the site for a key.
        return FOUND.computeIfAbsent(new Key(seed, planet, named),
            key -> search(planet, named, house, generator, height, random));
    }

    /** The search behind the remembered answer. */
    public static Planet.Column search(String planet, Planet.Column named,
                                        GateHouse house,
                                        ChunkGenerator generator,
                                        LevelHeightAccessor height, RandomState random) {
        // Fixed-ground generators keep the named column.
        if (generator instanceof FixedGround) return named;
        // Pinned planets keep the named column.
        if (io.github.branelia.lantea.core.galaxy.GateSite.pinned(planet)) return named;
        // Praclarush keeps its named column.
        if ("lantea:praclarush".equals(planet)) return named;
        long stood = System.nanoTime();
        // Heights come from the generator's worldgen heightmaps, so the search needs no loaded
        // chunks.
        GateSite.Ground ground = (x, z) -> ground(generator, height, random, x, z);
        BiomeSource biomes = generator.getBiomeSource();
        // The open-ground preference is used only when the biome source can produce one of the
        // tagged biomes; otherwise every column is judged on ground alone.
        boolean mark = biomes.possibleBiomes().stream()
            .anyMatch(biome -> biome.is(OPEN_GROUND));
        Planet.Column site = mark
            ? GateSite.find(named, house, ground,
                (x, z) -> biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(OPEN_GROUND_HEIGHT),
                    QuartPos.fromBlock(z), random.sampler()).is(OPEN_GROUND))
            : GateSite.find(named, house, ground);
        LOGGER.info("The gate of {} stands at {} {} on the most level ground near {} {}, found in {} ms",
            planet, site.x(), site.z(), named.x(), named.z(),
            (System.nanoTime() - stood) / 1_000_000);
        return site;
    }

    /**
     * The ground height of a column: its surface, or, where the sea floor lies
     * below the surface, the sea floor lowered by {@link #UNDER_WATER}.
     */
    public static int ground(ChunkGenerator generator, LevelHeightAccessor height,
                              RandomState random, int x, int z) {
        int land = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
        int sea = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, height, random);
        // Surface 64 over a sea floor at 40 gives 40 - 32 = 8; where both heightmaps agree, the
        // column is dry and its surface is used.
        return sea < land ? sea - UNDER_WATER : land;
    }

    /**
     * Records a site for the named column, replacing any remembered one.
     */
    public static synchronized void keep(long seed, String planet, Planet.Column named,
                                          Planet.Column site) {
        // Later calls to gate for the same seed, planet and column return this site without
        // searching.
        FOUND.put(new Key(seed, planet, named), site);
    }
}
