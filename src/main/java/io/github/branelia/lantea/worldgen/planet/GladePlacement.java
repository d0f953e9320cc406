package io.github.branelia.lantea.worldgen.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * A placement filter that leaves glades: a simplex noise over the world seed, scaled by
 * {@code size}, lets placements through only where it lies below a threshold set by
 * {@code share}, the part of the ground left bare.
 */
public final class GladePlacement extends PlacementFilter {

    public static final MapCodec<GladePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(4, 512).fieldOf("size").forGetter(p -> p.size),
            Codec.floatRange(0f, 1f).fieldOf("share").forGetter(p -> p.share))
        .apply(i, GladePlacement::new));

    /** Mixed into the world seed so the glade noise differs from other noise of the same seed. */
    private static final long SALT = 0x6C616E7465614CL;

    private final int size;
    private final float share;

    public GladePlacement(int size, float share) {
        this.size = size;
        this.share = share;
    }

    private record Glades(long seed, SimplexNoise noise) {}

    /** The noise for the last seed seen, made again when the seed changes. */
    private volatile Glades glades;

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        long seed = context.getLevel().getSeed();
        // The field is read once into a local, so the seed check and the noise come from the same
        // record. Two threads seeing a new seed at once both build the same noise, and either
        // result serves.
        Glades forest = this.glades;
        if (forest == null || forest.seed() != seed) {
            // The salt keeps this noise apart from other noise built from the bare seed.
            forest = new Glades(seed, new SimplexNoise(RandomSource.create(seed ^ SALT)));
            this.glades = forest;
        }
        // Coordinates are divided by size, so a larger size spreads the glades wider.
        double hill = forest.noise().getValue((double) pos.getX() / size, (double) pos.getZ() / size);
        // Simplex values lie about in -1..1. A share of 0 gives a threshold of 1 and lets nearly
        // all through, a share of 1 gives -1 and lets nearly none, and 0.25 gives 0.5.
        return hill < 1.0 - 2.0 * share;
    }

    @Override
    public PlacementModifierType<?> type() {
        return LanteaStructures.GLADES.get();
    }
}
