/*
 * Declares the field gate structure: its codec, its FieldLayout house, its registered type, and a
 * piece hook that turns an origin, gate id and address into one FieldPiece.
 */
package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.athos.FieldLayout;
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
 * A planet gate standing in an open field, built from a single
 * {@link FieldPiece}.
 */
public final class FieldStructure extends PlanetGateStructure {
    /**
     * Reads and writes the shared structure settings plus a planet string, which is handed to the
     * base constructor and read back through planet().
     */
    public static final MapCodec<FieldStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance), Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet))
            .apply(instance, FieldStructure::new));

    public FieldStructure(Structure.StructureSettings settings, String planet) {
        super(settings, planet);
    }

    @Override
    public GateHouse house() {
        // The house comes from the same FieldLayout that FieldPiece uses for its open cells and
        // for where the gate and dialing device stand.
        return FieldLayout.HOUSE;
    }

    @Override
    protected StructurePiece piece(BlockPos origin, GateId gateId, GateAddress address) {
        // The address may be null; FieldPiece then stands the gate without an address record.
        return new FieldPiece(origin, gateId, address);
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.ATHOS_FIELD.get();
    }
}
