/*
 * Connects the pyramid to the shared planet gate structure: PlanetGateStructure holds the settings
 * and planet name, while this class supplies the pyramid layout's house, a PyramidPiece for each
 * placement and the pyramid structure type.
 */
package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.abydos.PyramidLayout;
import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A planet gate structure whose gate stands in front of a pyramid.
 */
public final class PyramidStructure extends PlanetGateStructure {
    /**
     * Decodes the common structure settings plus a required string field named planet, and passes
     * both to the constructor.
     */
    public static final MapCodec<PyramidStructure> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    settingsCodec(instance),
                    Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet)
            ).apply(instance, PyramidStructure::new));

    public PyramidStructure(Structure.StructureSettings settings, String planet) {
        super(settings, planet);
    }

    @Override
    public GateHouse house() {
        return PyramidLayout.HOUSE;
    }

    /**
     * Wraps the origin, gate id and address handed in by the parent into one piece that builds the
     * whole site.
     */
    @Override
    protected StructurePiece piece(BlockPos origin, GateId gateId, GateAddress address) {
        return new PyramidPiece(origin, gateId, address);
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.PYRAMID.get();
    }
}
