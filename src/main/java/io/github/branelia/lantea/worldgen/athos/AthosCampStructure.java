package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Athosian camp as a structure of a single piece, centred on its chunk and set at the median ground height around it.
 */
public final class AthosCampStructure extends Structure {
    public static final MapCodec<AthosCampStructure> CODEC = simpleCodec(AthosCampStructure::new);

    /** How far from the centre the ground is sampled. */
    private static final int READ_REACH = 40;
    /** The sample spacing, giving a grid of 81 columns. */
    private static final int READ_STEP = 10;

    public AthosCampStructure(final Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(final Structure.GenerationContext context) {
        // The camp is centred on the chunk's middle block.
        final BlockPos origin = square(context, context.chunkPos().getMiddleBlockX(),
                context.chunkPos().getMiddleBlockZ());
        // A stub is always returned, so no site is ever refused here.
        return Optional.of(new Structure.GenerationStub(origin, builder -> builder.addPiece(new AthosCampPiece(origin))));
    }

    /**
     * One above the median of the ground heights sampled around the centre, read from {@code OCEAN_FLOOR_WG}.
     */
    static BlockPos square(final Structure.GenerationContext context, final int x, final int z) {
        // There are 2 × 40 / 10 + 1 = 9 samples per axis, making 81 in all.
        final int[] ground = new int[(2 * READ_REACH / READ_STEP + 1) * (2 * READ_REACH / READ_STEP + 1)];
        int i = 0;
        for (int dx = -READ_REACH; dx <= READ_REACH; dx += READ_STEP) {
            for (int dz = -READ_REACH; dz <= READ_REACH; dz += READ_STEP) {
                // OCEAN_FLOOR_WG ignores water, so lake and sea beds count as ground.
                ground[i++] = context.chunkGenerator().getFirstOccupiedHeight(x + dx, z + dz,
                        Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState());
            }
        }
        Arrays.sort(ground);
        // With 81 samples, index 40 is the exact median, and the square sits one block above it.
        return new BlockPos(x, ground[ground.length / 2] + 1, z);
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.ATHOS_CAMP.get();
    }
}
