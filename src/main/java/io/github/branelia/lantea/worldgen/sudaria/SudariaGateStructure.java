/*
 * Plugs the Sudaria gate piece into PlanetGateStructure. CODEC reads the usual structure settings
 * plus a planet string. house supplies one fixed GateHouse, and piece hands the base class's
 * origin, gate id and address straight to SudariaGatePiece. type links the structure to its
 * registered type.
 */
package io.github.branelia.lantea.worldgen.sudaria;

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

/** Places the Sudaria gate piece. */
public final class SudariaGateStructure extends PlanetGateStructure {

    /**
     * One GateHouse is shared by every instance and returned unchanged by house.
     */
    private static final GateHouse HOUSE = new GateHouse(0, 2, 0, 6, 2);

    /**
     * Besides the settings, the codec has a single required field, planet, which is read back
     * through planet().
     */
    public static final MapCodec<SudariaGateStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    settingsCodec(instance),
                    Codec.STRING.fieldOf("planet").forGetter(SudariaGateStructure::planet)
            ).apply(instance, SudariaGateStructure::new)
    );

    public SudariaGateStructure(Structure.StructureSettings settings, String planet) {
        super(settings, planet);
    }

    @Override
    public GateHouse house() {
        return HOUSE;
    }

    @Override
    protected StructurePiece piece(BlockPos origin, GateId gateId, GateAddress address) {
        return new SudariaGatePiece(origin, gateId, address);
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.SUDARIA_GATE.get();
    }
}
