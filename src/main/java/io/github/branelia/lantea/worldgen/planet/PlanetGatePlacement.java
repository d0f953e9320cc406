package io.github.branelia.lantea.worldgen.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.galaxy.GateSite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.util.Optional;

import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * The placement of a planet's gate: only chunks within reach of the column the planet names
 * for its gate are candidates, and the structure itself decides which of them it stands in.
 */
public final class PlanetGatePlacement extends StructurePlacement {

    /** Chunks of margin beyond the 160 block reach around the named gate column. */
    private static final int SPARE_CHUNKS = 3;

    public static final MapCodec<PlanetGatePlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
        placementCodec(i).and(Codec.STRING.fieldOf("planet").forGetter(PlanetGatePlacement::planet))
            .apply(i, PlanetGatePlacement::new));

    private final String planet;

    /**
     * Built only through the codec.
     */
    private PlanetGatePlacement(Vec3i locateOffset, FrequencyReductionMethod method, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone, String planet) {
        super(locateOffset, method, frequency, salt, exclusionZone);
        this.planet = planet;
    }

    public String planet() {
        return this.planet;
    }

    /** The column the planet names for its gate, read from the loaded planets. */
    public Optional<Planet.Column> gate() {
        // Read from the loaded planets on every call, never cached here.
        return PlanetLoader.current().byId(this.planet)
            .flatMap(Planet::gate).flatMap(Planet.Gate::column);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // 160 blocks is 10 chunks, plus 3 spare gives 13, a square of 27 by 27 chunks around the
        // chunk of the named column.
        int chunks = SectionPos.blockToSectionCoord(GateSite.SEARCH_RADIUS) + SPARE_CHUNKS;
        // With no planet or no gate column, no chunk is a candidate and the structure never
        // starts.
        return gate()
            .filter(column -> Math.abs(SectionPos.blockToSectionCoord(column.x()) - chunkX) <= chunks)
            .filter(column -> Math.abs(SectionPos.blockToSectionCoord(column.z()) - chunkZ) <= chunks)
            .isPresent();
    }

    @Override
    public StructurePlacementType<?> type() {
        return LanteaStructures.PLANET_GATE.get();
    }
}
