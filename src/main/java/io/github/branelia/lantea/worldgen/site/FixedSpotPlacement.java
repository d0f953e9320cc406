/*
 * Accepts exactly one chunk for a structure: the one holding the configured block column x, z. The
 * codec reads the usual placement fields plus integer x and z, and x() and z() hand them back when
 * encoding. isPlacementChunk turns both block coordinates into chunk coordinates and compares
 * them, without consulting the generator state.
 */
package io.github.branelia.lantea.worldgen.site;

import com.mojang.serialization.Codec;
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
 * Places a structure in the one chunk that holds an exact block column, and in no other chunk.
 */
public final class FixedSpotPlacement extends StructurePlacement {

    public static final MapCodec<FixedSpotPlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> placementCodec(instance)
            .and(Codec.INT.fieldOf("x").forGetter(FixedSpotPlacement::x))
            .and(Codec.INT.fieldOf("z").forGetter(FixedSpotPlacement::z))
            .apply(instance, FixedSpotPlacement::new));

    /**
     * These are block coordinates, not chunk ones, and the codec puts no range on them.
     */
    private final int x;
    private final int z;

    private FixedSpotPlacement(
            final Vec3i locateOffset,
            final StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
            final float frequency,
            final int salt,
            final Optional<StructurePlacement.ExclusionZone> exclusionZone,
            final int x,
            final int z) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.x = x;
        this.z = z;
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    @Override
    protected boolean isPlacementChunk(final ChunkGeneratorStructureState state, final int chunkX, final int chunkZ) {
        // blockToSectionCoord shifts right by 4, rounding toward negative infinity, so block x -1
        // lies in chunk -1 and block 31 in chunk 1.
        return chunkX == SectionPos.blockToSectionCoord(x) && chunkZ == SectionPos.blockToSectionCoord(z);
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.FIXED_SPOT.get();
    }
}
