package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.abydos.PyramidLayout;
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
 * Places a planet's gate structure at the gate column the planet defines, reading that
 * column in one place for everything that needs it.
 */
public final class PlanetGatePlacement extends StructurePlacement
{
    /**
     * Adds the planet id to the common placement fields, so the codec reads both.
     */
    private static final MapCodec<PlanetGatePlacement> FIELDS = RecordCodecBuilder.mapCodec(instance ->
        PlanetGatePlacement.m_227041_(instance)
            .and(Codec.STRING.fieldOf("planet").forGetter(PlanetGatePlacement::planet))
            .apply(instance, PlanetGatePlacement::new));

    public static final Codec<PlanetGatePlacement> CODEC = FIELDS.codec();

    private final String planet;

    private PlanetGatePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
                                float frequency, int salt, Optional<ExclusionZone> exclusionZone, String planet)
    {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.planet = planet;
    }

    public String planet()
    {
        return planet;
    }

    /**
     * The column of the planet's gate. Empty when the planet is not loaded, or has no
     * gate column.
     */
    public Optional<Planet.Column> gate()
    {
        // Looked up afresh on every call, so it follows whatever planets are loaded at that
        // moment.
        return PlanetLoader.current().byId(planet)
            .flatMap(Planet::gate)
            .flatMap(Planet.Gate::column);
    }

    /**
     * The block the structure is drawn at, translating the gate to the origin of its
     * footprint by the pyramid layout.
     */
    public static int originX(Planet.Column gate)
    {
        // If the gate stands at x 100 and the layout puts its gate 12 blocks in, the structure is
        // drawn from x 88.
        return gate.x() - PyramidLayout.GATE.x();
    }

    public static int originZ(Planet.Column gate)
    {
        return gate.z() - PyramidLayout.GATE.z();
    }

    /**
     * True for chunks within reach of the chunk holding the structure's origin, on both
     * axes; false when the planet has no gate.
     */
    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int chunkX, int chunkZ)
    {
        // Both the span and the origin are converted the same way as the chunk coordinates they
        // are compared with. The 2 adds a margin around the span.
        int reach = SectionPos.m_123171_(160) + 2;

        // Without a gate the result is false for every chunk, so the structure never starts.
        return gate()
            .filter(gate -> Math.abs(SectionPos.m_123171_(originX(gate)) - chunkX) <= reach
                && Math.abs(SectionPos.m_123171_(originZ(gate)) - chunkZ) <= reach)
            .isPresent();
    }

    @Override
    public StructurePlacementType<?> m_203443_()
    {
        return LanteaStructures.PLANET_GATE.get();
    }
}
