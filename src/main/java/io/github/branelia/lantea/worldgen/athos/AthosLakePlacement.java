/*
 * Decides which chunks start the lake structure. A chunk qualifies only when it is the middle
 * chunk of its tile, CampLake.TILE_CHUNKS chunks a side, and CampLake.tileTouches says the lake
 * reaches that tile. The codec reads only the standard placement fields, and isPlacementChunk
 * ignores the generator state, answering from chunk coordinates alone.
 */
package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.athos.CampLake;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Starts the lake on the middle chunk of each eight-by-eight chunk tile that the lake touches.
 */
public final class AthosLakePlacement extends StructurePlacement {

    public static final MapCodec<AthosLakePlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
        placementCodec(instance).apply(instance, AthosLakePlacement::new));

    private AthosLakePlacement(
        Vec3i locateOffset,
        FrequencyReductionMethod frequencyReductionMethod,
        float frequency,
        int salt,
        Optional<ExclusionZone> exclusionZone
    ) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    /** @return whether the chunk starts the lake: the tile's middle chunk, and only where the lake touches the tile. */
    static boolean starts(int chunkX, int chunkZ) {
        int chunks = CampLake.TILE_CHUNKS;
        // floorMod keeps negative chunks in range: with a tile of 8, chunk -4 gives 4, which
        // equals 8 / 2, so it is the middle of tile -1.
        if (Math.floorMod(chunkX, chunks) != chunks / 2 || Math.floorMod(chunkZ, chunks) != chunks / 2) {
            return false;
        }
        // floorDiv rounds negative chunks down to the same tile index that AthosLakeStructure
        // computes. The two numbers are the same ones AthosLakeStructure passes to
        // AthosCampStructure.square.
        return CampLake.tileTouches(Math.floorDiv(chunkX, chunks), Math.floorDiv(chunkZ, chunks),
            600, 8);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return starts(chunkX, chunkZ);
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.ATHOS_LAKE_PLACEMENT.get();
    }
}
