/*
 * Assigns biomes by reading the shared valley model from Pxy887Ground instead of sampling climate
 * noise, so a biome always agrees with the surface that Pxy887Generator lays in the same column.
 * getNoiseBiome first checks a small per-thread cache keyed by biome-cell coordinates. On a miss,
 * biomeOf samples the valley's surface kind and snow flag at the cell's centre block and maps them
 * to one of eight configured holders. The cache is emptied whenever Pxy887Ground hands out a
 * different Valley instance, such as after the world seed is applied.
 */
package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.pxy887.Valley;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Biomes of PXY-887, read straight from the valley's surface and snow line rather
 * than from a noise climate, so they always match the ground the generator lays.
 * Each biome cell is looked up at its centre.
 */
public final class Pxy887BiomeSource extends BiomeSource {

    /**
     * All biomes are required except snowy_forest. When that field is absent the constructor
     * substitutes forest, so encoding writes forest back under snowy_forest.
     */
    public static final MapCodec<Pxy887BiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Biome.CODEC.fieldOf("forest").forGetter(s -> s.forest),
        Biome.CODEC.fieldOf("old_forest").forGetter(s -> s.oldForest),
        Biome.CODEC.fieldOf("meadow").forGetter(s -> s.meadow),
        Biome.CODEC.fieldOf("forest_edge").forGetter(s -> s.edge),
        Biome.CODEC.fieldOf("river").forGetter(s -> s.river),
        Biome.CODEC.fieldOf("mountains").forGetter(s -> s.mountains),
        Biome.CODEC.fieldOf("peaks").forGetter(s -> s.peaks),
        Biome.CODEC.optionalFieldOf("snowy_forest").forGetter(s -> Optional.of(s.snowyForest))
    ).apply(instance, Pxy887BiomeSource::new));

    private final Holder<Biome> forest;
    private final Holder<Biome> oldForest;
    private final Holder<Biome> meadow;
    private final Holder<Biome> edge;
    private final Holder<Biome> river;
    private final Holder<Biome> mountains;
    private final Holder<Biome> peaks;
    private final Holder<Biome> snowyForest;

    /** Number of cells kept in the recent-cell cache. */
    private static final int CACHED = 256;

    public Pxy887BiomeSource(
        final Holder<Biome> forest,
        final Holder<Biome> oldForest,
        final Holder<Biome> meadow,
        final Holder<Biome> edge,
        final Holder<Biome> river,
        final Holder<Biome> mountains,
        final Holder<Biome> peaks,
        final Optional<Holder<Biome>> snowyForest
    ) {
        this.forest = forest;
        this.oldForest = oldForest;
        this.meadow = meadow;
        this.edge = edge;
        this.river = river;
        this.mountains = mountains;
        this.peaks = peaks;
        // Without a snowy forest biome, snowy forest-like cells fall back to the plain forest
        // biome.
        this.snowyForest = snowyForest.orElse(forest);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec()
    {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes()
    {
        // distinct removes the repeated holder when snowyForest fell back to forest, or when the
        // configuration reuses one biome for several roles.
        return Stream.of(this.forest, this.oldForest, this.meadow, this.edge, this.river, this.mountains, this.peaks, this.snowyForest).distinct();
    }

    /** A recent-cell cache, thread-local because worldgen answers from several threads at once. */
    private static final class Recent {

        /**
         * The valley that filled this cache. A different instance means every cached entry is
         * stale.
         */
        Valley valley;

        /**
         * The packed (x, z) of the cell held in each slot. It is needed because many cells share a
         * slot.
         */
        final long[] keys = new long[CACHED];

        /**
         * Cached holders, with null marking an empty slot. The array is Object because Java cannot
         * create a generic array of Holder<Biome>.
         */
        final Object[] biomes = new Object[CACHED];

    }

    private final ThreadLocal<Recent> recent = ThreadLocal.withInitial(Recent::new);

    @Override
    public Holder<Biome> getNoiseBiome(final int x, final int y, final int z, final Climate.Sampler sampler)
    {
        final Valley valley = Pxy887Ground.valley();

        final Recent cache = this.recent.get();
        // Compared by identity. Only the biomes array is cleared, because the null check on lookup
        // is enough to ignore the stale keys.
        if (cache.valley != valley) {
            cache.valley = valley;
            Arrays.fill(cache.biomes, null);
        }

        // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
        // sign-extending over x.
        final long key = (long) x << 32 | (long) z & 0xFFFFFFFFL;
        // Because + binds tighter than &, this is (x * 31 + z) & 0xFF, which always lands in
        // 0..255 and fits the 256 slots. For example, x = 1, z = 2 gives 33, and x = -1, z = 0
        // gives -31 & 0xFF = 225.
        final int slot = x * 31 + z & 0xFF;

        // Several cells map to the same slot, so a hit needs both a filled slot and an exact key
        // match. A miss simply overwrites the slot.
        if (cache.biomes[slot] != null && cache.keys[slot] == key) {
            return (Holder<Biome>) cache.biomes[slot];
        }

        final Holder<Biome> biome = this.biomeOf(valley, x, z);

        cache.keys[slot] = key;
        cache.biomes[slot] = biome;

        return biome;
    }

    private Holder<Biome> biomeOf(final Valley valley, final int x, final int z)
    {
        // centre block of the four-block biome cell
        final int bx = (x << 2) + 2;
        // Biome coordinates are quarter-block units, so x << 2 is the cell's lowest block and +2
        // is near its middle. For example, cell x = -3 covers blocks -12..-9 and is sampled at
        // -10.
        final int bz = (z << 2) + 2;

        final Valley.Surface surface = valley.surface(bx, bz);

        // Gravel and water never count as snowy.
        final boolean snowy = surface != Valley.Surface.GRAVEL
            && surface != Valley.Surface.WATER
            && valley.snowy(bx, bz);
        // Forest-like surfaces switch to the snowy forest biome when snowy, and granite or scree
        // switch from mountains to peaks. River surfaces can never be snowy, and a snow surface is
        // always peaks.
        final Holder<Biome> biome = switch (surface) {
            case PATH, CONIFER_FOREST -> snowy ? this.snowyForest : this.forest;
            case OLD_FOREST -> snowy ? this.snowyForest : this.oldForest;
            case MEADOW -> snowy ? this.snowyForest : this.meadow;
            case FOREST_EDGE -> snowy ? this.snowyForest : this.edge;
            case GRAVEL, WATER -> this.river;
            case GRANITE, SCREE -> snowy ? this.peaks : this.mountains;
            case SNOW -> this.peaks;
        };
        return biome;
    }

}
