package io.github.branelia.lantea.worldgen.site;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.site.SiteSearch;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * The loaded levels, keyed by generator state, and where Lantea's single structures grow on them.
 *
 * <p>A {@link StructurePlacement} sees only a {@link ChunkGeneratorStructureState}, so the level's
 * {@link BiomeSource} and dimension are registered against it when the level loads, and each
 * {@link SingleSitePlacement}'s site is searched for once per level and then kept.</p>
 */
public final class SingleSites {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Block height at which a column's biome is probed. */
    private static final int PROBE_Y = 96;

    /** The limit handed to the widening search for {@link SiteKind#EARTH_GATE}. */
    private static final int FARTHEST_DESERT = 30_000;

    private record LevelInfo(BiomeSource source, String dimension) {}

    /**
     * Entries are held weakly by generator state, so a discarded state drops out. The map is
     * synchronized because generation can ask from several threads.
     */
    private static final Map<ChunkGeneratorStructureState, LevelInfo> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Each per-state map is keyed by placement instance through IdentityHashMap, not by equals.
     */
    private static final Map<ChunkGeneratorStructureState, Map<SingleSitePlacement, SiteSearch.Site>> SITES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * This warning is logged at most once per run, and is never reset. The flag is not set
     * atomically, so two threads racing may both log.
     */
    private static volatile boolean warnedAboutMissingSource;

    private SingleSites() {}

    /** Registers the level's source, so that anything Lantea learns about it may be answered. */
    public static void onLevelLoad(final LevelEvent.Load event) {
        // Only server levels are registered; client levels are ignored.
        if (event.getLevel() instanceof final ServerLevel level) {
            LEVELS.put(
                    level.getChunkSource().getGeneratorState(),
                    new LevelInfo(
                            level.getChunkSource().getGenerator().getBiomeSource(),
                            level.dimension().location().toString()));
        }
    }

    /**
     * The site of the first single-site placement of {@code structure} on {@code level}, searched for if
     * no one has asked for it yet.
     */
    public static Optional<SiteSearch.Site> locate(final ServerLevel level, final ResourceKey<Structure> structure) {
        final ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        // This returns the first placement that yields a site, running a search if none is kept
        // yet. Placements answering empty are skipped.
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(structure).stream()
                .flatMap(holder -> state.getPlacementsForStructure(holder).stream())
                .filter(SingleSitePlacement.class::isInstance)
                .map(placement -> ((SingleSitePlacement) placement).site(state))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /** A probe telling whether a column's biome is one the structure's single-site placement asks for. */
    public static Optional<SiteSearch.GroundProbe> ground(final ServerLevel level, final ResourceKey<Structure> structure) {
        final ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        final BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(structure).stream()
                .flatMap(holder -> state.getPlacementsForStructure(holder).stream())
                .filter(SingleSitePlacement.class::isInstance)
                .map(placement -> ground(state, (SingleSitePlacement) placement, source))
                .findFirst();
    }

    /**
     * This gives the same biome test as land; EARTH_GATE's widening search uses it as its desert
     * probe.
     */
    private static SiteSearch.GroundProbe ground(
            final ChunkGeneratorStructureState state, final SingleSitePlacement placement, final BiomeSource source) {
        return land(state, placement, source);
    }

    private static SiteSearch.GroundProbe land(
            final ChunkGeneratorStructureState state, final SingleSitePlacement placement, final BiomeSource source) {
        final Climate.Sampler sampler = state.randomState().sampler();
        final HolderSet<Biome> ground = placement.biomes();
        // QuartPos.fromBlock divides by 4, rounding down, so 96 becomes quart 24, and block x = -1
        // becomes quart -1.
        final int quartY = QuartPos.fromBlock(PROBE_Y);
        // The biome comes from the biome source and climate sampler, not from generated chunks, so
        // a column can be probed before any chunk exists.
        return (x, z) -> ground.contains(source.getNoiseBiome(QuartPos.fromBlock(x), quartY, QuartPos.fromBlock(z), sampler));
    }

    /** Records {@code site} as the site of every single-site placement of {@code structure} on {@code level}. */
    public static void keep(final ServerLevel level, final ResourceKey<Structure> structure, final SiteSearch.Site site) {
        final ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(structure).stream()
                .flatMap(holder -> state.getPlacementsForStructure(holder).stream())
                .filter(SingleSitePlacement.class::isInstance)
                .map(placement -> (SingleSitePlacement) placement)
                .forEach(placement -> {
                    // The site goes both into the shared map and into the placement's own cache,
                    // so later questions for this state skip the search.
                    final Map<SingleSitePlacement, SiteSearch.Site> sites =
                            SITES.computeIfAbsent(state, key -> new IdentityHashMap<>());
                    // IdentityHashMap is not thread-safe, so every access goes through its own
                    // lock.
                    synchronized (sites) {
                        sites.put(placement, site);
                    }
                    placement.remember(state, site);
                });
    }

    /**
     * The placement's site on {@code state}'s level, searched for on the first question and then kept.
     * Empty if the level has not loaded yet or the placement's kind does not generate in its dimension.
     */
    static Optional<SiteSearch.Site> site(final ChunkGeneratorStructureState state, final SingleSitePlacement placement) {
        // An unregistered state answers empty and stores nothing, so the question is asked again
        // after the level loads.
        final LevelInfo level = LEVELS.get(state);
        if (level == null) {
            if (!warnedAboutMissingSource) {
                warnedAboutMissingSource = true;
                LOGGER.warn("Lantea was asked about {} before its level loaded; nothing placed there", placement.kind().description());
            }
            return Optional.empty();
        }
        // A placement whose kind is wrong for this dimension answers empty and stores nothing.
        if (!placement.kind().generatesIn(level.dimension())) {
            return Optional.empty();
        }
        final Map<SingleSitePlacement, SiteSearch.Site> sites = SITES.computeIfAbsent(state, key -> new IdentityHashMap<>());
        // The search runs while holding the lock. Concurrent first questions for this state wait
        // and then reuse the result, but other placements on the same state wait too.
        synchronized (sites) {
            SiteSearch.Site site = sites.get(placement);
            if (site == null) {
                site = search(state, placement, level.source());
                // A site is stored even when its ground is unsuited, so the search runs at most
                // once per placement and state.
                sites.put(placement, site);
            }
            return Optional.of(site);
        }
    }

    private static SiteSearch.Site search(
            final ChunkGeneratorStructureState state, final SingleSitePlacement placement, final BiomeSource source) {
        final long started = System.nanoTime();
        // Multiplication binds tighter, so this is seed ^ (salt * constant), with the salt widened
        // to long first. The same seed and salt always give the same site.
        final long seed = state.getLevelSeed() ^ placement.seedSalt() * -7046029254386353131L;
        final SiteSearch.GroundProbe land = land(state, placement, source);
        final SiteSearch.Site site;
        // A named spot takes precedence over kind and distances; min_distance and max_distance
        // play no part then.
        if (placement.at().isPresent()) {
            final SingleSitePlacement.Spot at = placement.at().get();
            site = SiteSearch.nearest(at.x(), at.z(), at.searchRadius(), land);
        } else if (placement.kind() == SiteKind.EARTH_GATE) {
            final SiteSearch.GroundProbe desert = ground(state, placement, source);
            // For EARTH_GATE, the search can widen beyond max_distance up to FARTHEST_DESERT.
            site = SiteSearch.widening(seed, placement.minDistance(), placement.maxDistance(), FARTHEST_DESERT, desert);
        } else {
            site = SiteSearch.find(seed, placement.minDistance(), placement.maxDistance(), land);
        }
        // Elapsed time is truncated to whole milliseconds.
        final long millis = (System.nanoTime() - started) / 1_000_000L;
        if (placement.at().isPresent()) {
            // A spot's site is logged at info level even when its ground is unsuited, since the
            // spot was named explicitly.
            LOGGER.info("Lantea placed {} at {} {}, by the spot its structure set names{} ({} ms)",
                    placement.kind().description(),
                    site.blockX(), site.blockZ(),
                    site.suited() ? "" : "; the ground there is not the kind it asks for",
                    millis);
        } else if (site.suited()) {
            LOGGER.info("Lantea placed {} at {} {} ({} ms)",
                    placement.kind().description(), site.blockX(), site.blockZ(), millis);
        } else {
            // No suitable ground was found; the site is used anyway.
            LOGGER.warn("Lantea found no ground for {}; it lies at {} {} anyway ({} ms)",
                    placement.kind().description(), site.blockX(), site.blockZ(), millis);
        }
        return site;
    }
}
