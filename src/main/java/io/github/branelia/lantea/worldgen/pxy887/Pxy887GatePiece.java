package io.github.branelia.lantea.worldgen.pxy887;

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
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The gate and DHD of PXY-887. The strip in front of the gate and the spot around
 * the DHD are cleared of blocks above the ground before both are stood.
 */
public final class Pxy887GatePiece extends StructurePiece {

    /** The stargate and the DHD face north. */
    private static final Direction FACING = Direction.NORTH;

    /** Planet handed to the DHD. */
    private static final String EARTH = "lantea:earth";

    /** X offset of the DHD from the gate origin. */
    private static final int DHD_X = 4;

    /** Z offset of the DHD from the gate origin. */
    private static final int DHD_Z = -7;

    /** Half width of the strip cleared along the gate. */
    private static final int HALF_RING = 4;

    /** Height above the origin up to which blocks are cleared. */
    private static final int OPEN_HEIGHT = 9;

    private final BlockPos origin;

    private final GateId gateId;

    private final GateAddress address;

    Pxy887GatePiece(final BlockPos origin, final GateId gateId, final GateAddress address)
    {
        // The box is fixed from the origin at construction; chunks whose box misses it never
        // process the piece.
        super(LanteaStructures.PXY887_GATE_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.gateId = gateId;
        this.address = address;
    }

    public Pxy887GatePiece(final CompoundTag tag)
    {
        super(LanteaStructures.PXY887_GATE_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.gateId = new GateId(tag.getUUID("GateId"));
        // An address that fails to parse leaves the piece with no address, and the gate is then
        // stood with null in place of a StandingGate.
        GateAddress parsed;
        try {
            parsed = AddressCodec.parse(tag.getString("GateAddress"));
        } catch (final AddressParseException e) {
            parsed = null;
        }
        this.address = parsed;
    }

    private static BoundingBox bounds(final BlockPos origin)
    {
        // The box covers the cleared strip (x ±4, z -1 to 1), the DHD spot (x 3 to 5, z -8 to -6)
        // and a margin. For an origin at (0, 64, 0) it runs from (-5, 63, -9) to (6, 73, 2).
        return new BoundingBox(
            origin.getX() - HALF_RING - 1,
            origin.getY() - 1,
            origin.getZ() + DHD_Z - 2,
            origin.getX() + HALF_RING + 2,
            origin.getY() + OPEN_HEIGHT,
            origin.getZ() + 2
        );
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag)
    {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
        tag.putUUID("GateId", this.gateId.value());
        // The address key is written only when there is one; reading treats a missing or
        // unparsable key as no address.
        if (this.address != null) {
            tag.putString("GateAddress", AddressCodec.format(this.address));
        }
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structures, final ChunkGenerator generator, final RandomSource random, final BoundingBox chunk, final ChunkPos chunkPos, final BlockPos pivot)
    {
        // The strip is 9 blocks along x and 3 along z. Each column is cleared from one above the
        // origin up to OPEN_HEIGHT.
        for (int x = -HALF_RING; x <= HALF_RING; x++) {
            for (int z = -1; z <= 1; z++) {
                clearAbove(level, chunk, this.origin.getX() + x, this.origin.getY() + 1, this.origin.getZ() + z);
            }
        }

        // This clears a 3 by 3 patch centred on the DHD.
        for (int dx = -1; dx <= 1; dx++) {
            for (int z = -1; z <= 1; z++) {
                clearAbove(level, chunk, this.origin.getX() + DHD_X + dx, this.origin.getY() + 1, this.origin.getZ() + DHD_Z + z);
            }
        }

        // Clearing must come first: clearAbove writes air into the columns where the DHD stands at
        // origin y + 1, and would wipe blocks placed before it.
        StandingGate.stand(level, chunk, this.origin, FACING, this.address == null ? null : new StandingGate(this.gateId, this.address));
        // The value handed to the DHD comes only from the origin and the gate id. Every chunk that
        // processes this piece therefore passes the same number.
        PlanetDhd.stand(level, chunk, this.origin.offset(DHD_X, 1, DHD_Z), FACING, new UUID(this.origin.asLong(), this.gateId.value().getLeastSignificantBits()).hashCode(), List.of(EARTH));
    }

    /** Sets the column from y up to the open height to air, only inside this chunk's box. */
    private void clearAbove(final WorldGenLevel level, final BoundingBox chunk, final int x, final int y, final int z)
    {
        // Only the column's base is tested against the chunk box; the whole column above it is
        // then written.
        if (!chunk.isInside(x, y, z)) {
            return;
        }
        for (int above = y; above <= this.origin.getY() + OPEN_HEIGHT; above++) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(new BlockPos(x, above, z), Blocks.AIR.defaultBlockState(), 3 - 1);
        }
    }

}
