/*
 * Carves an island into the existing terrain around an origin, then stands a gate and a DHD on it,
 * with IslandLayout deciding the shape. Each open column within eleven blocks has the sixteen
 * blocks above the origin cleared. It is then lowered by the layout's drop, capped with a top
 * block and backed with basalt down to solid ground. Every choice comes from a hash of the
 * position rather than the chunk's random source, so each chunk draws the same island. Only the
 * origin, gate id and address are saved; the rest is rebuilt from them.
 */
package io.github.branelia.lantea.worldgen.praclarush;

import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.praclarush.IslandLayout;
import io.github.branelia.lantea.core.praclarush.IslandLayout.Cell;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.StandingGate;
import io.github.branelia.lantea.worldgen.planet.PlanetDhd;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** The island you see - lathed from {@link IslandLayout}, one carve per column. */
public final class IslandPiece extends StructurePiece {

	/**
	 * Both the gate and the DHD are stood facing this way.
	 */
	private static final Direction FACING = Direction.WEST;
	/**
	 * The single entry in the address list handed to the DHD.
	 */
	private static final String EARTH = "lantea:earth";
	/** How far below the origin the piece reaches. */
	private static final int FOOTING = 96;

	/**
	 * Block the island is carved around; it is saved and reloaded as three ints.
	 */
	private final BlockPos origin;
	private final GateId gateId;
	/**
	 * Null when none was given or when the saved text throws on parsing; the gate is then stood
	 * without StandingGate data.
	 */
	private final @Nullable GateAddress address;

	IslandPiece(BlockPos origin, GateId gateId, @Nullable GateAddress address) {
		super(LanteaStructures.PRACLARUSH_ISLAND_PIECE.get(), 0, bounds(origin));
		this.origin = origin;
		this.gateId = gateId;
		this.address = address;
	}

	/**
	 * Rebuilds a piece from saved data; an address that throws on parsing becomes null rather than
	 * failing the load.
	 */
	public IslandPiece(CompoundTag tag) {
		super(LanteaStructures.PRACLARUSH_ISLAND_PIECE.get(), tag);
		this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
		this.gateId = new GateId(tag.getUUID("GateId"));
		GateAddress parsed;
		try {
			parsed = AddressCodec.parse(tag.getString("GateAddress"));
		} catch (AddressParseException ignored) {
			parsed = null;
		}
		this.address = parsed;
	}

	/**
	 * Reaches 12 out in x and z, FOOTING down and 16 up, which holds the carved columns (11 out),
	 * the air cleared up to 16 above the origin and the basalt fill; with origin y 64 the box
	 * spans y -32 to 80.
	 */
	private static BoundingBox bounds(BlockPos origin) {
		int reach = 12;
		return new BoundingBox(
				origin.getX() - reach, origin.getY() - FOOTING, origin.getZ() - reach,
				origin.getX() + reach, origin.getY() + 16, origin.getZ() + reach);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putInt("OriginX", origin.getX());
		tag.putInt("OriginY", origin.getY());
		tag.putInt("OriginZ", origin.getZ());
		tag.putUUID("GateId", gateId.value());
		// The address is written only when present.
		if (address != null) {
			tag.putString("GateAddress", AddressCodec.format(address));
		}
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
			RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
		// Covers columns -11 to 11 on each axis; IslandLayout.open decides which of them belong to
		// the island.
		int reach = 11;
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				if (!IslandLayout.open(dx, dz)) {
					continue;
				}
				int x = origin.getX() + dx;
				int z = origin.getZ() + dz;
				// Only columns in this chunk's box are touched, so each chunk carves its own
				// share, and the hash rolls keep the shares consistent.
				if (!chunkBox.isInside(x, origin.getY(), z)) {
					continue;
				}
				// The sixteen blocks above the origin are cleared first, even in columns that then
				// get no drop.
				for (int y = origin.getY() + 1; y <= origin.getY() + 16; y++) {
					level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
				}
				// Purpose 0 of the hash feeds the drop; a negative drop leaves the column with
				// only its upper air cleared.
				int drop = IslandLayout.drop(dx, dz, roll(x, 0, z));
				if (drop < 0) {
					continue;
				}
				// Example: origin y 64 and drop 2 clear y 64 and 63, put the top block at 62 and
				// fill basalt from 61 down; drop 0 clears nothing and puts the top at 64.
				int top = origin.getY() - drop;
				for (int y = origin.getY(); y > top; y--) {
					level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
				}
				// Purpose 1 feeds the choice of top; paving then draws its own roll with purpose
				// 2.
				level.setBlock(new BlockPos(x, top, z), top(IslandLayout.top(dx, dz, drop, roll(x, 1, z)), x, z), 2);
				// Basalt below the top, down to the first solid block.
				fillDown(level, x, top, z);
			}
		}
		// The gate and the DHD go in after the carving so it cannot overwrite them.
		Cell gate = IslandLayout.GATE;
		StandingGate.stand(level, chunkBox, origin.offset(gate.x(), gate.y(), gate.z()), FACING,
				address == null ? null : new StandingGate(gateId, address));
		Cell dhd = IslandLayout.DHD;
		// The DHD's number is built only from the origin and the gate id, so the same site yields
		// the same number in every chunk and on every load.
		PlanetDhd.stand(level, chunkBox, origin.offset(dhd.x(), dhd.y(), dhd.z()), FACING,
				new UUID(origin.asLong(), gateId.value().getLeastSignificantBits()).hashCode(),
				List.of(EARTH), PowerCrystal.Found.ELSEWHERE);
	}

	/**
	 * Maps the layout's top kind to a block; only paving varies with position.
	 */
	private static BlockState top(IslandLayout.Top top, int x, int z) {
		return switch (top) {
			case PAVING -> paving(x, z);
			case BLACKSTONE -> Blocks.BLACKSTONE.defaultBlockState();
			case MAGMA -> Blocks.MAGMA_BLOCK.defaultBlockState();
			case BASALT -> basalt();
		};
	}

	private static BlockState basalt() {
		return Blocks.BASALT.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
	}

	/** Dark stone blocks, a few cracked. */
	private static BlockState paving(int x, int z) {
		double wear = roll(x, 2, z);
		// Rolls below 0.30 give cracked bricks, rolls from 0.30 up to 0.42 give plain polished
		// blackstone, and the rest give bricks; for example, 0.35 gives polished blackstone.
		if (wear < 0.30) {
			return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		}
		return wear < 0.42
				? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
				: Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
	}

	/** A hash, not a seed - the island is the same island whenever it is asked for,
	 *  from whatever chunk asks first. */
	private static double roll(int x, int purpose, int z) {
		// Mixes the coordinates and the purpose into one long; the purpose keeps the drop, top and
		// paving rolls apart at the same column.
		long mixed = x * 3129871L ^ z * 116129781L ^ purpose * -7046029254386353131L;
		mixed = mixed * mixed * 42317861L + mixed * 11L;
		// The bits above the low 16 are taken mod 10000, giving 0.0000 to 0.9999 in steps of
		// 0.0001; floorMod keeps the result non-negative when the product is negative.
		return Math.floorMod(mixed >> 16, 10000) / 10000.0;
	}

	/**
	 * Replaces air, fluid-holding and replaceable blocks under the top with upright basalt and
	 * stops at the first block that is none of these. The loop ends above origin y minus FOOTING,
	 * inside the box; with origin y 64 the lowest basalt sits at -31.
	 */
	private void fillDown(WorldGenLevel level, int x, int top, int z) {
		for (int y = top - 1; y > origin.getY() - FOOTING; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(pos);
			if (!state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced()) {
				return;
			}
			level.setBlock(pos, basalt(), 2);
		}
	}

}
