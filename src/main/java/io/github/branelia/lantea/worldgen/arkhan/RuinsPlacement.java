/*
 * Restricts ruins placement to a single chunk. isPlacementChunk looks up the site column that
 * RuinsSites holds for this structure state and converts its block x and z to chunk coordinates. A
 * chunk matches only when both coordinates equal its own, and no chunk matches when no site was
 * recorded.
 */
package io.github.branelia.lantea.worldgen.arkhan;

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
 * Places the ruins only in the chunk holding the site recorded in
 * {@link RuinsSites} for the structure state; nowhere if none was recorded.
 */
public final class RuinsPlacement extends StructurePlacement {
    /**
     * Reuses StructurePlacement's common fields unchanged; this placement adds none of its own.
     */
    public static final MapCodec<RuinsPlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> placementCodec(instance)
            .apply(instance, RuinsPlacement::new));

    /**
     * Only reached through the codec.
     */
    private RuinsPlacement(final Vec3i locateOffset, final FrequencyReductionMethod frequencyReductionMethod,
            final float frequency, final int salt, final Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(final ChunkGeneratorStructureState state, final int chunkX, final int chunkZ) {
        // blockToSectionCoord floors the coordinate by 16, so block x = -1 lies in chunk -1, not
        // chunk 0.
        return RuinsSites.of(state)
                .filter(ruins -> SectionPos.blockToSectionCoord(ruins.x()) == chunkX
                        && SectionPos.blockToSectionCoord(ruins.z()) == chunkZ)
                .isPresent();
    }

    @Override
    public StructurePlacementType<?> type() {
        // Ties this placement to its registered type, so the codec can be found.
        return LanteaStructures.ARKHAN_RUINS_PLACEMENT.get();
    }
}
