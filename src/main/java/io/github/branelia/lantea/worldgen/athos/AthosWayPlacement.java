package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.athos.CampWay;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Starts a way piece every eighth chunk along X, in the chunk that the path's
 * middle crosses.
 */
public final class AthosWayPlacement extends StructurePlacement {

    /**
     * Only the base placement fields are encoded.
     */
    public static final MapCodec<AthosWayPlacement> CODEC =
            RecordCodecBuilder.mapCodec(instance -> placementCodec(instance)
                    .apply(instance, AthosWayPlacement::new));

    /** Every eighth chunk. */
    static final int EVERY = 8;

    /** The first chunk X that may start a piece. */
    static final int FIRST_CHUNK = 5;

    private AthosWayPlacement(Vec3i locateOffset, FrequencyReductionMethod method,
                              float frequency, int salt, Optional<ExclusionZone> exclusion) {
        super(locateOffset, method, frequency, salt, exclusion);
    }

    /**
     * Whether a piece starts in this chunk, from the chunk alone.
     */
    static boolean starts(int chunkX, int chunkZ) {
        // Chunks 5, 13, 21, 29 and 37 pass, with block centres 88, 216, 344, 472 and 600, each 128
        // apart.
        if (chunkX < FIRST_CHUNK || Math.floorMod(chunkX - FIRST_CHUNK, EVERY) != 0) {
            return false;
        }
        int centre = SectionPos.sectionToBlockCoord(chunkX, 8);
        // A centre more than 68 past X 542 would make from(middle) exceed to(middle) and leave the
        // piece no columns, so such chunks never start one.
        if (centre - AthosWayPiece.BEFORE > 542) {
            return false;
        }
        // Only the chunk Z holding the path's middle at the centre column passes, so each chosen
        // chunk X starts exactly one piece.
        return chunkZ == SectionPos.blockToSectionCoord((int) Math.floor(CampWay.pathMiddle(centre)));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return starts(chunkX, chunkZ);
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.ATHOS_WAY_PLACEMENT.get();
    }
}
