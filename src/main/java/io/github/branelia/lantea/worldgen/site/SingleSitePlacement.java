package io.github.branelia.lantea.worldgen.site;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.lang.ref.WeakReference;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * A structure placement that grows a single structure at one site per level.
 *
 * <p>The site is searched for by {@link SingleSites} the first time it is asked for, and then kept;
 * {@link #isPlacementChunk} accepts only the chunk that site lies in.</p>
 */
public final class SingleSitePlacement extends StructurePlacement {

    /** Largest coordinate or distance a spot or range may name. */
    private static final int FARTHEST = 29_000_000;

    /** A named spot, and how far around it to search for suitable ground. */
    public record Spot(int x, int z, int searchRadius) {
        /**
         * Both coordinates must lie within ±29,000,000. search_radius must be 0 to 30,000 and is 0
         * when absent.
         */
        static final Codec<Spot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        Codec.intRange(-FARTHEST, FARTHEST).fieldOf("x").forGetter(Spot::x),
                        Codec.intRange(-FARTHEST, FARTHEST).fieldOf("z").forGetter(Spot::z),
                        Codec.intRange(0, 30_000).optionalFieldOf("search_radius", 0).forGetter(Spot::searchRadius))
                .apply(instance, Spot::new));
    }

    /**
     * These are the placement's own fields, decoded from the same map as the common placement
     * fields.
     */
    private record Settings(SiteKind kind, int minDistance, int maxDistance, HolderSet<Biome> biomes, Optional<Spot> at) {
        static final MapCodec<Settings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                        SiteKind.CODEC.fieldOf("site").forGetter(Settings::kind),
                        Codec.intRange(0, FARTHEST).fieldOf("min_distance").forGetter(Settings::minDistance),
                        Codec.intRange(1, FARTHEST).fieldOf("max_distance").forGetter(Settings::maxDistance),
                        Biome.LIST_CODEC.fieldOf("biomes").forGetter(Settings::biomes),
                        Spot.CODEC.optionalFieldOf("at").forGetter(Settings::at))
                .apply(instance, Settings::new));
    }

    /**
     * This codec does no cross-field check. CODEC adds the rule that max_distance must exceed
     * min_distance, so 100 and 100 is rejected.
     */
    private static final MapCodec<SingleSitePlacement> FIELDS = RecordCodecBuilder.mapCodec(instance -> placementCodec(instance)
            .and(Settings.CODEC.forGetter(placement -> new Settings(
                    placement.kind, placement.minDistance, placement.maxDistance, placement.biomes, placement.at)))
            .apply(instance, SingleSitePlacement::new));

    /** Rejects a placement whose max_distance is not greater than its min_distance. */
    public static final MapCodec<SingleSitePlacement> CODEC = FIELDS.validate(placement -> placement.maxDistance > placement.minDistance
            ? DataResult.success(placement)
            : DataResult.error(() -> "max_distance must be greater than min_distance"));

    private final SiteKind kind;
    private final int minDistance;
    private final int maxDistance;
    private final HolderSet<Biome> biomes;
    private final Optional<Spot> at;

    /** The site last found, and the generator state it was found for. */
    private volatile Cached cached = new Cached(new WeakReference<>(null), null);

    /**
     * The state is held weakly, so a cached site never keeps a discarded generator state alive. A
     * cleared reference matches no live state.
     */
    private record Cached(WeakReference<ChunkGeneratorStructureState> state, SiteSearch.Site site) {}

    private SingleSitePlacement(
            final Vec3i locateOffset,
            final StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            final float frequency,
            final int salt,
            final Optional<StructurePlacement.ExclusionZone> exclusionZone,
            final Settings settings) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.kind = settings.kind();
        this.minDistance = settings.minDistance();
        this.maxDistance = settings.maxDistance();
        this.biomes = settings.biomes();
        this.at = settings.at();
    }

    public SiteKind kind() {
        return kind;
    }

    public int minDistance() {
        return minDistance;
    }

    public int maxDistance() {
        return maxDistance;
    }

    public HolderSet<Biome> biomes() {
        return biomes;
    }

    public Optional<Spot> at() {
        return at;
    }

    /**
     * This exposes the inherited salt so SingleSites can derive the search seed from it.
     */
    int seedSalt() {
        return salt();
    }

    /** This dimension's site, from nothing but its generator state -- and therefore from {@code locate}. */
    public Optional<SiteSearch.Site> site(final ChunkGeneratorStructureState state) {
        // A kind that does not generate never searches and never caches anything.
        if (!kind.generates()) {
            return Optional.empty();
        }
        // The field is read once, so the state and the site tested below come from the same
        // Cached, even if another thread replaces it.
        final Cached last = cached;
        // The match is by identity: the cache is reused only for this exact state object. Any
        // other state asks SingleSites again.
        if (last.state().get() == state) {
            return Optional.of(last.site());
        }
        final Optional<SiteSearch.Site> site = SingleSites.site(state, this);
        // Only a found site is cached. An empty answer, such as one given before the level loaded
        // or in another dimension, is asked again next time.
        site.ifPresent(found -> cached = new Cached(new WeakReference<>(state), found));
        return site;
    }

    /** Hands the dimension its site, found elsewhere, without running the search. */
    void remember(final ChunkGeneratorStructureState state, final SiteSearch.Site site) {
        // This overwrites the cache even if it held a different state; each placement remembers
        // one state at a time.
        cached = new Cached(new WeakReference<>(state), site);
    }

    @Override
    protected boolean isPlacementChunk(final ChunkGeneratorStructureState state, final int chunkX, final int chunkZ) {
        // Every chunk check goes through site(); the cache keeps that to a reference comparison
        // after the first answer.
        return site(state).filter(site -> site.chunkX() == chunkX && site.chunkZ() == chunkZ).isPresent();
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.SINGLE_SITE.get();
    }
}
