/*
 * Defines the Heliopolis fortress as a planet gate structure, leaving placement to
 * PlanetGateStructure and supplying the fortress-specific parts: the gate house layout, a constant
 * floor height and FortressPiece as the piece it builds. CODEC reads the common structure settings
 * plus a planet string and passes both to the constructor.
 */
package io.github.branelia.lantea.worldgen.heliopolis;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The fortress of Heliopolis, a planet gate structure standing at a fixed floor height.
 */
public final class FortressStructure extends PlanetGateStructure {

    /**
     * Decodes the standard structure settings and a required "planet" field, and encodes planet
     * back through PlanetGateStructure::planet.
     */
    public static final MapCodec<FortressStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    settingsCodec(instance),
                    Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet)
            ).apply(instance, FortressStructure::new));

    public FortressStructure(Structure.StructureSettings settings, String planet) {
        super(settings, planet);
    }

    @Override
    public GateHouse house() {
        // Supplies the fortress layout's house in place of the one the planet gate structure would
        // otherwise use.
        return FortressLayout.HOUSE;
    }

    @Override
    public int floorAt(ChunkGenerator generator, LevelHeightAccessor height, RandomState random, int x, int z) {
        // The fortress floor is at the same height everywhere.
        return FortressLayout.FLOOR_Y;
    }

    @Override
    protected StructurePiece piece(BlockPos origin, GateId gateId, GateAddress address) {
        // The superclass chooses the origin, gate id and address; this only wraps them in a
        // fortress piece.
        return new FortressPiece(origin, gateId, address);
    }

    @Override
    public StructureType<?> type() {
        return (StructureType) LanteaStructures.HELIOPOLIS_FORTRESS.get();
    }
}
