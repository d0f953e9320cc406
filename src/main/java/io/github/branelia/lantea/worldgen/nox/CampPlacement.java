/*
 * Chooses the single chunk a camp may start in. isPlacementChunk looks up the column that
 * CampSites.keep stored for this structure state and accepts a chunk only when the column's block
 * x and z fall inside it. If nothing has been stored for the state, no chunk is accepted. Offset,
 * frequency, salt and exclusion come from the shared placement codec fields.
 */
package io.github.branelia.lantea.worldgen.nox;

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
 * Places the camp on exactly one chunk: the one holding the site recorded in
 * {@link CampSites} for the structure state.
 */
public final class CampPlacement extends StructurePlacement {

    public static final MapCodec<CampPlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            placementCodec(instance).apply(instance, CampPlacement::new));

    /**
     * Only the codec builds instances, from the standard placement fields.
     */
    private CampPlacement(Vec3i offset, FrequencyReductionMethod method, float frequency, int salt,
                          Optional<ExclusionZone> exclusionZone) {
        super(offset, method, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Block coordinates map to chunks by floor division by 16, so a camp at x -1 lies in chunk
        // -1 and one at x 35 in chunk 2.
        return CampSites.of(state)
                .filter(camp -> SectionPos.blockToSectionCoord(camp.x()) == chunkX
                        && SectionPos.blockToSectionCoord(camp.z()) == chunkZ)
                .isPresent();
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.NOX_CAMP_PLACEMENT.get();
    }
}
