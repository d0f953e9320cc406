/*
 * Declares the island gate site as a PlanetGateStructure. The codec reads the shared structure
 * settings plus a planet name. The overrides supply the island layout's gate house, a floor raised
 * to at least 60, the structure type, and a new IslandPiece for each origin, gate id and address.
 */
package io.github.branelia.lantea.worldgen.praclarush;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.praclarush.IslandLayout;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Praclarush's island gate site: the island, with the gate and the DHD standing on it. */
public final class IslandStructure extends PlanetGateStructure {

	/**
	 * Encodes and decodes the standard structure settings together with the planet string, which
	 * is read back through the base class's planet() getter.
	 */
	public static final MapCodec<IslandStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
			instance.group(
					settingsCodec(instance),
					Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet)
			).apply(instance, IslandStructure::new));

	public IslandStructure(Structure.StructureSettings settings, String planet) {
		super(settings, planet);
	}

	@Override
	public GateHouse house() {
		return IslandLayout.HOUSE;
	}

	/** The floor the base structure finds, but never below 60. */
	@Override
	public int floorAt(ChunkGenerator generator, LevelHeightAccessor height, RandomState random,
			int x, int z) {
		// Example: a base floor of 48 becomes 60, while 75 stays 75.
		return Math.max(super.floorAt(generator, height, random, x, z), 60);
	}

	@Override
	protected StructurePiece piece(BlockPos origin, GateId gateId, @Nullable GateAddress address) {
		// The origin, gate id and possibly null address pass through unchanged; a null address
		// later stands the gate without gate data.
		return new IslandPiece(origin, gateId, address);
	}

	@Override
	public StructureType<?> type() {
		return LanteaStructures.PRACLARUSH_ISLAND.get();
	}

}
