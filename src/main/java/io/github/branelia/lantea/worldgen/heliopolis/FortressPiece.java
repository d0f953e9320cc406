/*
 * Writes the Heliopolis fortress's standing gate, DHD, four-quarter wall panels and device dais
 * into the world, one chunk at a time. A piece is built either from an origin, gate id and address
 * during generation, or from a saved tag; addAdditionalSaveData writes the same keys that the tag
 * constructor reads back. postProcess runs once for each chunk the bounding box overlaps, so every
 * placement is limited to that chunk's box. A missing or unreadable address is kept as null, and
 * the gate is then stood without gate data.
 */
package io.github.branelia.lantea.worldgen.heliopolis;

import io.github.branelia.lantea.block.HeliopolisDaisBlock;
import io.github.branelia.lantea.block.HeliopolisWallBlock;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.registry.LanteaBlocks;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Places the gate, the DHD, the wall panels and the dais of the Heliopolis fortress.
 */
public final class FortressPiece extends StructurePiece {

    /**
     * The gate faces south and the DHD north, so the two face opposite ways.
     */
    private static final Direction FACING = Direction.SOUTH;
    /** The DHD faces the opposite way from the gate. */
    private static final Direction DHD_FACING = Direction.NORTH;
    /**
     * This is the only entry in the list handed to PlanetDhd.stand.
     */
    private static final String EARTH = "lantea:earth";

    private final BlockPos origin;
    private final GateId gateId;
    /**
     * This may be null when a saved address failed to parse; a null address is not saved and gives
     * a gate without StandingGate data.
     */
    private final GateAddress address;

    /**
     * The generation depth is 0, and the box comes from bounds so that it matches what postProcess
     * places.
     */
    FortressPiece(BlockPos origin, GateId gateId, GateAddress address) {
        super(LanteaStructures.HELIOPOLIS_FORTRESS_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.gateId = gateId;
        this.address = address;
    }

    /**
     * Reads the keys written by addAdditionalSaveData. Any AddressParseException is swallowed and
     * leaves the address null instead of failing the load.
     */
    public FortressPiece(CompoundTag tag) {
        super(LanteaStructures.HELIOPOLIS_FORTRESS_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.gateId = new GateId(tag.getUUID("GateId"));
        GateAddress parsed;
        try {
            parsed = AddressCodec.parse(tag.getString("GateAddress"));
        } catch (AddressParseException ex) {
            parsed = null;
        }
        this.address = parsed;
    }

    /** Covers the gate, the DHD and the area around them. */
    private static BoundingBox bounds(BlockPos origin) {
        FortressLayout.Cell gate = FortressLayout.GATE;
        FortressLayout.Cell dhd = FortressLayout.DHD;
        // The box reaches at least 9 blocks either side of the chamber middle in x and z. For
        // example, if gate.x is 0, dhd.x is 3 and MIDDLE_X is 2, the minimum x is origin plus
        // min(-4, -7), which is -7.
        int reach = 9;
        // Vertically the box starts at Chamber.FLOOR or one block below the origin, whichever is
        // lower, and ends at gate.y + 8 or 3, whichever is higher.
        return new BoundingBox(
                origin.getX() + Math.min(Math.min(gate.x(), dhd.x()) - 4, Chamber.MIDDLE_X - reach),
                origin.getY() + Math.min(-1, Chamber.FLOOR),
                origin.getZ() + Math.min(Math.min(gate.z(), dhd.z()) - 2, Chamber.MIDDLE_Z - reach),
                origin.getX() + Math.max(Math.max(gate.x(), dhd.x()) + 4, Chamber.MIDDLE_X + reach),
                origin.getY() + Math.max(gate.y() + 8, 3),
                origin.getZ() + Math.max(Math.max(gate.z(), dhd.z()) + 2, Chamber.MIDDLE_Z + reach));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // The key names must match the tag constructor exactly, or reloaded pieces lose their
        // origin.
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
        tag.putUUID("GateId", gateId.value());
        // With no address the key is left out, so the reloaded piece also ends up with a null
        // address.
        if (address != null) {
            tag.putString("GateAddress", AddressCodec.format(address));
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        FortressLayout.Cell gate = FortressLayout.GATE;
        // The gate goes at the origin offset by the layout's gate cell. StandingGate.stand
        // receives chunkBox so that it can clip to the current chunk itself.
        StandingGate.stand(level, chunkBox, origin.offset(gate.x(), gate.y(), gate.z()), FACING,
                address == null ? null : new StandingGate(gateId, address));

        FortressLayout.Cell dhd = FortressLayout.DHD;
        // The seed is built from the origin and the gate id's low bits, so every chunk of the same
        // piece derives the same value and the DHD parts agree.
        PlanetDhd.stand(level, chunkBox, origin.offset(dhd.x(), dhd.y(), dhd.z()), DHD_FACING,
                new UUID(origin.asLong(), gateId.value().getLeastSignificantBits()).hashCode(),
                List.of(EARTH), PowerCrystal.Found.HELIOPOLIS);
        // Places one panel per quarter at that quarter's chamber anchor. Flag 2 sends the change
        // to clients without neighbour updates.
        for (HeliopolisWallBlock.Quarter quarter : HeliopolisWallBlock.Quarter.values()) {
            FortressLayout.Cell anchor = Chamber.anchor(quarter.chamber());
            BlockPos pos = origin.offset(anchor.x(), anchor.y(), anchor.z());
            // Without this check the piece would write blocks outside the chunk being generated.
            if (chunkBox.isInside(pos)) {
                level.setBlock(pos, LanteaBlocks.HELIOPOLIS_WALL.get().defaultBlockState()
                        .setValue(HeliopolisWallBlock.QUARTER, quarter)
                        .setValue(HeliopolisWallBlock.PANEL, true), 2);
            }
        }

        // The dais holding the device at the chamber's device cell.
        FortressLayout.Cell middle = Chamber.device();
        BlockPos device = origin.offset(middle.x(), middle.y(), middle.z());
        // The dais is set only inside the current chunk's box, like the wall panels.
        if (chunkBox.isInside(device)) {
            level.setBlock(device, LanteaBlocks.HELIOPOLIS_DAIS.get().defaultBlockState()
                    .setValue(HeliopolisDaisBlock.DEVICE, true), 2);
        }
    }
}
