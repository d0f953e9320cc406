/*
 * Plugs the meadow site into the shared PlanetGateStructure flow. The codec reads the common
 * structure settings plus a planet string. house supplies the layout's GateHouse, and floorAt
 * measures ground with MeadowLayout's footing. piece wraps whatever origin, gate id and address it
 * is given in one MeadowPiece.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.arkhan.MeadowLayout;
import io.github.branelia.lantea.core.galaxy.GateHouse;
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
 * The Land of Arkhan meadow gate site, built as a single {@link MeadowPiece}.
 * The footprint is {@link MeadowLayout}'s.
 */
public final class MeadowStructure extends PlanetGateStructure {
    /**
     * Requires a string "planet" field alongside the standard structure settings.
     */
    public static final MapCodec<MeadowStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet)
    ).apply(instance, MeadowStructure::new));

    public MeadowStructure(final Structure.StructureSettings settings, final String planet) {
        super(settings, planet);
    }

    @Override
    public GateHouse house() {
        return MeadowLayout.HOUSE;
    }

    @Override
    public int floorAt(final ChunkGenerator generator, final LevelHeightAccessor level,
            final RandomState random, final int x, final int z) {
        // Passes the layout's FOOTING, not MeadowPiece's private constant, to the inherited floor
        // helper.
        return floor(generator, level, random, MeadowLayout.FOOTING, x, z);
    }

    @Override
    protected StructurePiece piece(final BlockPos origin, final GateId gateId, final GateAddress address) {
        // Builds a fresh piece each call, so sites share no piece state.
        return new MeadowPiece(origin, gateId, address);
    }

    @Override
    public StructureType<?> type() {
        // Ties this structure to its registered type, so the codec can be found for saving and
        // loading.
        return LanteaStructures.ARKHAN_MEADOW.get();
    }
}
