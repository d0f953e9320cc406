package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.athos.AthosCaves;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The caves below the camp, at a fixed spot, with the origin set below the lowest ground sampled over its footprint.
 */
public final class AthosCavesStructure extends Structure {

    public static final MapCodec<AthosCavesStructure> CODEC = simpleCodec(AthosCavesStructure::new);

    /** Spacing of the ground samples that find the cave's floor; every chunk shares the one answer. */
    private static final int READ_STEP = 3;

    public AthosCavesStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int lowest = Integer.MAX_VALUE;
        // A 12 by 12 grid: dx runs -17 to 16 and dz runs -38 to -5, in steps of 3, for 144
        // samples.
        for (int dx = AthosCaves.ROOMS_MIN_X; dx <= AthosCaves.ROOMS_MAX_X; dx += READ_STEP) {
            for (int dz = AthosCaves.ROOMS_MIN_Z; dz <= AthosCaves.ROOMS_MAX_Z; dz += READ_STEP) {
                lowest = Math.min(
                    lowest,
                    context.chunkGenerator().getFirstOccupiedHeight(
                        AthosCaves.ORIGIN_X + dx, AthosCaves.ORIGIN_Z + dz, Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(), context.randomState()
                    ) - 1
                );
            }
        }

        // Nothing here depends on the chunk, so every chunk computes the same origin.
        BlockPos origin = new BlockPos(AthosCaves.ORIGIN_X, lowest - 1, AthosCaves.ORIGIN_Z);
        return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(new AthosCavesPiece(origin))));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.ATHOS_CAVES.get();
    }
}
