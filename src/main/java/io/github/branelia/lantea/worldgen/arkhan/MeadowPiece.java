/*
 * Builds the meadow gate site as one structure piece that is filled in chunk by chunk. Each
 * postProcess call walks every column of the footprint and keeps only those inside the current
 * chunk box. It asks MeadowLayout whether each column is dais, step or ground under the DHD, then
 * lays its surface block, clears the air above it and fills any gap below it. Afterwards the gate
 * and the DHD are handed to StandingGate and PlanetDhd with the same chunk box. The origin, gate
 * id and address are the only state, and they round-trip through NBT. Stone choices come from
 * roll, which depends only on coordinates, so a column's look never depends on which chunk is
 * built first.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import io.github.branelia.lantea.core.arkhan.MeadowLayout;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.StandingGate;
import io.github.branelia.lantea.worldgen.planet.PlanetDhd;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The Land of Arkhan meadow: a stone dais with a step around it, a standing
 * gate and a DHD on its own patch of ground. Which cell gets what is read from
 * {@link MeadowLayout}.
 */
public final class MeadowPiece extends StructurePiece {
    /** Direction both the gate and the DHD face. */
    private static final Direction FACING = Direction.SOUTH;

    /**
     * Sole entry of the list handed to PlanetDhd.stand.
     */
    private static final String EARTH = "lantea:earth";
    /**
     * Depth below the origin that the bounds reach; fillDown never writes at or below origin Y
     * minus this.
     */
    private static final int FOOTING = 16;
    /**
     * Half-width of the footprint: at least 6, and always one past the DHD column. For example,
     * DHD.x() = 7 gives max(5, 8) + 1 = 9.
     */
    private static final int EAST_WEST = Math.max(5, MeadowLayout.DHD.x() + 1) + 1;
    private static final int NORTH = 4;
    /**
     * The footprint reaches two blocks south of the DHD cell.
     */
    private static final int SOUTH = MeadowLayout.DHD.z() + 2;

    private final BlockPos origin;
    private final GateId gateId;
    private final GateAddress address;

    /**
     * Used when a site is first planned; generation depth is 0 and the bounds are fixed by the
     * origin alone.
     */
    MeadowPiece(final BlockPos origin, final GateId gateId, final GateAddress address) {
        super(LanteaStructures.ARKHAN_MEADOW_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.gateId = gateId;
        this.address = address;
    }

    /**
     * Rebuilds a saved piece, so that a reloaded chunk generates the same layout it would have
     * before saving.
     */
    public MeadowPiece(final CompoundTag tag) {
        super(LanteaStructures.ARKHAN_MEADOW_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.gateId = new GateId(tag.getUUID("GateId"));
        // An address that fails to parse becomes null; postProcess then stands the gate with no
        // StandingGate data.
        GateAddress parsed = null;
        try {
            parsed = AddressCodec.parse(tag.getString("GateAddress"));
        } catch (final AddressParseException ignored) {
            parsed = null;
        }
        this.address = parsed;
    }

    /**
     * Covers the whole footprint, from FOOTING below the origin up to 10 above it, which is the
     * top that clearAbove writes.
     */
    private static BoundingBox bounds(final BlockPos origin) {
        return new BoundingBox(
                origin.getX() - EAST_WEST, origin.getY() - FOOTING, origin.getZ() - NORTH,
                origin.getX() + EAST_WEST, origin.getY() + 10, origin.getZ() + SOUTH);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
        tag.putUUID("GateId", this.gateId.value());
        // A null address writes no key; the loading constructor then turns an unparseable value
        // back into null.
        if (this.address != null) tag.putString("GateAddress", AddressCodec.format(this.address));
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structureManager,
            final ChunkGenerator generator, final RandomSource random, final BoundingBox chunkBox,
            final ChunkPos chunk, final BlockPos pivot) {
        // Computed once, before the loop, so that the DHD patch and the DHD itself share one
        // height. It comes from generator noise rather than from placed blocks, so every chunk's
        // call gets the same value.
        final int dhdFloor = dhdFloor(level, generator);

        for (int dx = -EAST_WEST; dx <= EAST_WEST; dx++) {
            for (int dz = -NORTH; dz <= SOUTH; dz++) {
                final int x = this.origin.getX() + dx;
                final int z = this.origin.getZ() + dz;
                // Only columns in this call's chunk box are touched; neighbouring chunks build the
                // rest in their own calls.
                if (!chunkBox.isInside(x, this.origin.getY(), z)) continue;

                // The tests run in this order, so a cell the layout marks as dais is never treated
                // as step or DHD ground.
                if (MeadowLayout.onDais(dx, dz)) {
                    clearAbove(level, x, this.origin.getY() + 1, z);
                    level.setBlock(new BlockPos(x, this.origin.getY(), z),
                            stone(MeadowLayout.stone(dx, dz, roll(x, 0, z))), 2);
                    fillDown(level, x, this.origin.getY() - 1, z, Blocks.STONE.defaultBlockState());
                } else if (MeadowLayout.onStep(dx, dz)) {
                    clearAbove(level, x, this.origin.getY() + 1, z);
                    level.setBlock(new BlockPos(x, this.origin.getY(), z), Blocks.ANDESITE_SLAB.defaultBlockState(), 2);
                    fillDown(level, x, this.origin.getY() - 1, z, Blocks.DIRT.defaultBlockState());
                } else if (MeadowLayout.underDhd(dx, dz)) {
                    // The DHD patch follows the terrain instead of the dais height. If dhdFloor is
                    // above origin Y + 10, clearAbove writes nothing.
                    clearAbove(level, x, dhdFloor, z);
                    level.setBlock(new BlockPos(x, dhdFloor - 1, z), stone(
                            roll(x, 1, z) < 0.5 ? MeadowLayout.Stone.ROUGH : MeadowLayout.Stone.COBBLES), 2);
                    fillDown(level, x, dhdFloor - 2, z, Blocks.DIRT.defaultBlockState());
                }
            }
        }

        final MeadowLayout.Cell gate = MeadowLayout.GATE;
        // Without an address, a null StandingGate is passed.
        StandingGate.stand(level, chunkBox, this.origin.offset(gate.x(), gate.y(), gate.z()), FACING,
                this.address == null ? null : new StandingGate(this.gateId, this.address));
        final MeadowLayout.Cell dhd = MeadowLayout.DHD;
        PlanetDhd.stand(level, chunkBox,
                new BlockPos(this.origin.getX() + dhd.x(), dhdFloor, this.origin.getZ() + dhd.z()), FACING,
                new UUID(this.origin.asLong(),
                        this.gateId.value().getLeastSignificantBits()).hashCode(), List.of(EARTH));
    }

    /**
     * The height the DHD stands at: the highest generated surface in the 3x3
     * columns around its cell.
     */
    private int dhdFloor(final WorldGenLevel level, final ChunkGenerator generator) {
        final RandomState noise = level.getLevel().getChunkSource().randomState();
        // Starts at the lowest int so that the first height always wins the max.
        int floor = Integer.MIN_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                floor = Math.max(floor, generator.getBaseHeight(
                        this.origin.getX() + MeadowLayout.DHD.x() + dx,
                        this.origin.getZ() + MeadowLayout.DHD.z() + dz,
                        Heightmap.Types.WORLD_SURFACE_WG, level, noise));
            }
        }
        return floor;
    }

    private static BlockState stone(final MeadowLayout.Stone stone) {
        return switch (stone) {
            case SMOOTH -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            case ROUGH -> Blocks.ANDESITE.defaultBlockState();
            case COBBLES -> Blocks.COBBLESTONE.defaultBlockState();
            case MOSSY -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        };
    }

    /** Deterministic [0,1) per block and purpose. */
    private static double roll(final int x, final int purpose, final int z) {
        // Mixes the coordinates and purpose into one long, so different purposes at the same block
        // give unrelated rolls.
        long mixed = x * 3129871L ^ z * 116129781L ^ (long) purpose * -7046029254386353131L;
        mixed = mixed * mixed * 42317861L + mixed * 11L;
        // The shift drops the low bits, and floorMod keeps the result in 0..9999 even when the
        // value is negative. For example, -3 becomes 9997, which gives 0.9997.
        return Math.floorMod(mixed >> 16, 10000) / 10000.0;
    }

    private void clearAbove(final WorldGenLevel level, final int x, final int y, final int z) {
        // Writes air unconditionally from y up to origin Y + 10, the top of the bounds.
        for (int clearY = y; clearY <= this.origin.getY() + 10; clearY++) {
            level.setBlock(new BlockPos(x, clearY, z), Blocks.AIR.defaultBlockState(), 2);
        }
    }

    private void fillDown(final WorldGenLevel level, final int x, final int y, final int z, final BlockState fill) {
        // Starting from origin Y 64 with FOOTING 16, the lowest block filled is at 49.
        for (int fillY = y; fillY > this.origin.getY() - FOOTING; fillY--) {
            final BlockPos pos = new BlockPos(x, fillY, z);
            final BlockState below = level.getBlockState(pos);
            // Stops at the first dry, solid, non-replaceable block; air, fluids and replaceable
            // plants are overwritten with the fill.
            if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) break;
            level.setBlock(pos, fill, 2);
        }
    }
}
