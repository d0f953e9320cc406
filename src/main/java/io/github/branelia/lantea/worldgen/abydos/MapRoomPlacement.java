/*
 * Places the map room structure only in the chunk that holds the room centre recorded in
 * MapRoomSites for the current structure state. The codec reads only the base placement fields,
 * and isPlacementChunk does not use them: it just compares chunk coordinates with the stored
 * centre.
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
 * Fires on whichever chunk contains the map room's centre -- deterministic, so the
 * room is built once rather than in every chunk a wide default placement would
 * mark.
 */
public final class MapRoomPlacement extends StructurePlacement {

    /**
     * Only the standard placement fields are decoded; nothing specific to the map room is set in
     * data.
     */
    public static final MapCodec<MapRoomPlacement> CODEC = RecordCodecBuilder.mapCodec(
            instance -> placementCodec(instance).apply(instance, MapRoomPlacement::new));

    private MapRoomPlacement(
            final Vec3i locateOffset, final FrequencyReductionMethod method, final float frequency, final int salt,
            final Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, method, frequency, salt, exclusionZone);
    }

    /**
     * blockToSectionCoord floors a block coordinate to a chunk coordinate, so a centre at x -5
     * falls in chunk -1 and one at x 37 in chunk 2. With no room recorded for this state, no chunk
     * qualifies.
     */
    @Override
    protected boolean isPlacementChunk(final ChunkGeneratorStructureState state, final int chunkX, final int chunkZ) {
        return MapRoomSites.of(state)
                .filter(room -> SectionPos.blockToSectionCoord(room.centre().x()) == chunkX)
                .filter(room -> SectionPos.blockToSectionCoord(room.centre().z()) == chunkZ)
                .isPresent();
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.MAP_ROOM_PLACEMENT.get();
    }
}
