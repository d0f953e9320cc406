/*
 * Defines the PXY-887 gate site as a PlanetGateStructure. The superclass works out placement and
 * the gate identity. This class supplies the fixed gate house, the registered structure type and
 * the piece that builds the site. piece wraps the origin, gate id and address it receives in a
 * Pxy887GatePiece. The codec keeps only the standard settings plus a planet string.
 */
package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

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
 * The gate site of PXY-887: its gate house and the piece that stands the gate and DHD.
 */
public final class Pxy887GateStructure extends PlanetGateStructure {

    /**
     * The planet string is read from and written back through the superclass's planet accessor.
     */
    public static final MapCodec<Pxy887GateStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Pxy887GateStructure.settingsCodec(instance),
        Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet)
    ).apply(instance, Pxy887GateStructure::new));

    /** The gate house of this site. */
    public static final GateHouse HOUSE = new GateHouse(0, 0, 0, 5, 2);

    public Pxy887GateStructure(final Structure.StructureSettings settings, final String planet)
    {
        super(settings, planet);
    }

    /**
     * Every instance returns the same shared GateHouse constant.
     */
    @Override
    public GateHouse house()
    {
        return HOUSE;
    }

    /**
     * Called with the origin, gate id and address for this site. The address is passed through
     * unchanged, and the piece handles a null address when it stands the gate.
     */
    @Override
    protected StructurePiece piece(final BlockPos origin, final GateId gateId, final GateAddress address)
    {
        return new Pxy887GatePiece(origin, gateId, address);
    }

    /**
     * Must return the type registered for this codec so saved structures decode back to this
     * class.
     */
    @Override
    public StructureType<?> type()
    {
        return LanteaStructures.PXY887_GATE.get();
    }

}
