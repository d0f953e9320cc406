/*
 * Places one fixed building at block (-140, 76, -15). Structure placement calls
 * findGenerationPoint for each candidate chunk, and the method returns a stub only for the chunk
 * that holds that block, so the building can appear at most once. The stub puts a single
 * TaonasPiece at the same fixed origin. CODEC carries nothing beyond the standard structure
 * settings.
 */
package io.github.branelia.lantea.worldgen.praclarush;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Taonas Domus, a hand-set building pinned to fixed world coordinates: it is only
 * generated in the chunk that holds its origin.
 */
public final class TaonasStructure extends Structure {

    /** Fixed world position of the building. */
    private static final BlockPos ORIGIN = new BlockPos(-140, 76, -15);

    public static final MapCodec<TaonasStructure> CODEC = simpleCodec(TaonasStructure::new);

    public TaonasStructure(final Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(final Structure.GenerationContext context) {
        // blockToSectionCoord divides by 16 and rounds down, so x -140 gives -9 (since -140 / 16 =
        // -8.75) and z -15 gives -1, and the only chunk that qualifies is (-9, -1).
        final ChunkPos target = new ChunkPos(SectionPos.blockToSectionCoord(ORIGIN.getX()),
            SectionPos.blockToSectionCoord(ORIGIN.getZ()));

        // Both chunk coordinates must match; for any other chunk the empty result means nothing is
        // placed there.
        if (context.chunkPos().x != target.x || context.chunkPos().z != target.z) {
            return Optional.empty();
        }

        // The stub is anchored at ORIGIN itself rather than at the chunk, and its builder adds the
        // one piece that holds the building.
        return Optional.of(new Structure.GenerationStub(ORIGIN,
            builder -> builder.addPiece(new TaonasPiece(ORIGIN))));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.PRACLARUSH_TAONAS.get();
    }
}
