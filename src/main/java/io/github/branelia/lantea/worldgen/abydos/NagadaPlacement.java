/*
 * Decides which chunk may start the town: a chunk qualifies only when a town is recorded in
 * NagadaSites for this structure state and its centre column lies in that chunk, so one chunk per
 * recorded town passes. The codec reuses the common placement fields.
 */
package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places the town only in the chunk holding the town centre recorded in
 * {@link NagadaSites}.
 */
public final class NagadaPlacement extends StructurePlacement {

    public static final MapCodec<NagadaPlacement> CODEC = RecordCodecBuilder
            .mapCodec(builder -> placementCodec(builder).apply(builder, NagadaPlacement::new));

    private NagadaPlacement(Vec3i locateOffset, FrequencyReductionMethod method,
                            float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, method, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // blockToSectionCoord shifts right by four, so negative coordinates round down: centre x
        // -1 lies in chunk -1, not 0. With no town recorded for the state, the Optional is empty
        // and no chunk passes.
        return NagadaSites.of(state)
                .filter(town -> SectionPos.blockToSectionCoord(town.centre().x()) == chunkX
                        && SectionPos.blockToSectionCoord(town.centre().z()) == chunkZ)
                .isPresent();
    }

    @Override
    public StructurePlacementType<?> type() { return LanteaStructures.NAGADA_PLACEMENT.get(); }
}
