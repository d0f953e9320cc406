/*
 * Builds one gate site as a structure piece. In each open column of the field it clears blocks
 * above a computed ground height, lays a grass, coarse dirt or gravel surface with dirt beneath,
 * and may add a plant, then stands a gate and a dialing device of kind GateKind.PEGASUS facing
 * east. The origin, gate id and address are the piece's whole state, and they are saved to and
 * restored from NBT so a reloaded piece builds the same field. Ground stays at the origin's level
 * near the gate and eases toward the generator's terrain at the rim. The choices made here draw on
 * roll(), which depends only on position, so a column gets the same result whichever call reaches
 * it.
 */
package io.github.branelia.lantea.worldgen.athos;

import io.github.branelia.lantea.core.athos.FieldLayout;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.StandingGate;
import io.github.branelia.lantea.worldgen.planet.PlanetDhd;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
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
 * A gate standing in an open field. The open cells of {@link FieldLayout} are
 * cleared above the ground, leaving leaves, logs and vines standing, and
 * floored with grass, coarse dirt or gravel; the edge of the field is blended
 * into the surrounding land. A gate and its dialing device are placed on top.
 */
public final class FieldPiece extends StructurePiece {
    /**
     * Both the gate and the dialing device are stood facing this way.
     */
    private static final Direction FACING = Direction.EAST;

    /**
     * Vertical reach of the piece: the bounding box extends this far above and below the origin,
     * columns are cleared up to origin Y plus this, and fillDown stops just short of this depth
     * below the surface.
     */
    private static final int FOOTING = 24;
    /**
     * Width in blocks of the band past the inner radius over which groundAt eases from the
     * origin's height to the generator's height.
     */
    private static final int RIM = 6;

    private final BlockPos origin;
    private final GateId gateId;
    /**
     * May be null when a saved address failed to parse; then nothing is saved for it and the gate
     * is stood without a StandingGate record.
     */
    private final GateAddress address;

    /**
     * Used for fresh generation; the bounding box is fixed from the origin alone.
     */
    FieldPiece(BlockPos origin, GateId gateId, GateAddress address) {
        super(LanteaStructures.ATHOS_FIELD_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.gateId = gateId;
        this.address = address;
    }

    public FieldPiece(CompoundTag tag) {
        super(LanteaStructures.ATHOS_FIELD_PIECE.get(), tag);
        this.origin =
                new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.gateId = new GateId(tag.getUUID("GateId"));
        // If the codec rejects the stored string the piece still loads, with a null address.
        GateAddress parsed;
        try {
            parsed = AddressCodec.parse(tag.getString("GateAddress"));
        } catch (AddressParseException e) {
            parsed = null;
        }
        this.address = parsed;
    }

    private static BoundingBox bounds(BlockPos origin) {
        // Worked example: origin (100, 70, -20) gives x 75..125, y 46..94, z -45..5, one block
        // wider on each horizontal side than the 24-block loop in postProcess reaches.
        int reach = 25;
        return new BoundingBox(
                origin.getX() - reach,
                origin.getY() - FOOTING,
                origin.getZ() - reach,
                origin.getX() + reach,
                origin.getY() + FOOTING,
                origin.getZ() + reach);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
        tag.putUUID("GateId", gateId.value());
        // Only a present address is written.
        if (address != null) {
            tag.putString("GateAddress", AddressCodec.format(address));
        }
    }

    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structures,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox chunkBox,
            ChunkPos chunk,
            BlockPos pivot) {
        // Noise state of the level's own generator, which getBaseHeight in groundAt needs.
        RandomState noise = level.getLevel().getChunkSource().randomState();

        int reach = 24;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Offsets the layout does not mark open are left untouched, as is everything
                // outside the 49 by 49 square of offsets.
                if (!FieldLayout.open(dx, dz)) {
                    continue;
                }
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                // Each postProcess call writes only the columns inside the chunk box it is given,
                // so the field is completed across several calls.
                if (!chunkBox.isInside(x, origin.getY(), z)) {
                    continue;
                }

                // The horizontal distance from the origin decides between flat and blended ground;
                // offsets (12, 16), for example, give 20.0.
                int top = groundAt(
                        level,
                        generator,
                        noise,
                        x,
                        z,
                        Math.sqrt((double) dx * dx + (double) dz * dz));
                // Clears from just above the ground up to origin Y plus FOOTING, removing every
                // block except air, leaves, logs and vines, so tree blocks reaching into the
                // cleared space remain.
                for (int y = top + 1; y <= origin.getY() + FOOTING; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState there = level.getBlockState(pos);
                    if (there.isAir()
                            || there.is(BlockTags.LEAVES)
                            || there.is(BlockTags.LOGS)
                            || there.is(Blocks.VINE)) {
                        continue;
                    }
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                }

                // The surface block of the column, with dirt filled in below it.
                FieldLayout.Floor floor = FieldLayout.floor(dx, dz, roll(x, 0, z));
                // The floor was picked from the offset and a purpose-0 roll fixed by position, so
                // a revisited column gets the same surface; the switch has no default, so these
                // three cases are all the Floor values.
                BlockState surface =
                        switch (floor) {
                            case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
                            case COARSE_DIRT ->
                                    Blocks.COARSE_DIRT.defaultBlockState();
                            case GRAVEL ->
                                    Blocks.GRAVEL.defaultBlockState();
                        };
                // The surface replaces the ground block at top rather than sitting on it.
                level.setBlock(new BlockPos(x, top, z), surface, 2);
                fillDown(level, x, top, z);

                // Only grass floors get plants, placed in the first cleared block above the
                // surface.
                if (floor == FieldLayout.Floor.GRASS) {
                    grow(level, new BlockPos(x, top + 1, z));
                }
            }
        }

        FieldLayout.Cell gate = FieldLayout.GATE;
        // The layout's cell offsets are added to the origin; with no address, null is passed
        // instead of a StandingGate record.
        StandingGate.stand(
                level,
                chunkBox,
                origin.offset(gate.x(), gate.y(), gate.z()),
                FACING,
                address == null
                        ? null
                        : new StandingGate(gateId, address),
                GateKind.PEGASUS);

        FieldLayout.Cell dhd = FieldLayout.DHD;
        // The int argument is the hash of a UUID built from the origin's packed position and the
        // low bits of the gate id, so it is the same on every call for this piece.
        PlanetDhd.stand(
                level,
                chunkBox,
                origin.offset(dhd.x(), dhd.y(), dhd.z()),
                FACING,
                new UUID(origin.asLong(), gateId.value().getLeastSignificantBits()).hashCode(),
                List.of(),
                PowerCrystal.Found.ELSEWHERE,
                GateKind.PEGASUS,
                true);
    }

    /**
     * The Y of the ground under a column at distance {@code from} from the
     * gate.
     *
     * <p>Within the inner radius the field keeps the origin's level. Beyond it
     * the level is blended over {@link #RIM} blocks towards the generator's
     * own ground height.
     */
    private int groundAt(
            WorldGenLevel level,
            ChunkGenerator generator,
            RandomState noise,
            int x,
            int z,
            double from) {
        // Worked example with origin Y 70 and generator land 64: a distance of 18 or less gives
        // 70, 21 gives t 0.5 and 67, and 24 or more gives t 1 and 64.
        double inner = 18.0;
        if (from <= inner) {
            return origin.getY();
        }

        // getBaseHeight gives the first Y above the ocean-floor heightmap's top block, so
        // subtracting 1 yields the Y of that top block.
        int land = generator.getBaseHeight(
                        x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, noise)
                - 1;
        double t = Math.min(1.0, (from - inner) / RIM);
        return (int) Math.round(origin.getY() + (land - origin.getY()) * t);
    }

    /**
     * Places a flower or short grass on a grass floor. The purpose tags the
     * roll so that it is independent of the roll that chose the floor.
     */
    private static void grow(WorldGenLevel level, BlockPos pos) {
        // Of the 10000 possible roll values, 150 give an oxeye daisy, the next 150 a cornflower
        // and 2700 short grass, and the rest leave the block as it is.
        double roll = roll(pos.getX(), 2, pos.getZ());
        if (roll < 0.03) {
            level.setBlock(
                    pos,
                    (roll < 0.015 ? Blocks.OXEYE_DAISY : Blocks.CORNFLOWER).defaultBlockState(),
                    2);
        } else if (roll < 0.3) {
            level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 2);
        }
    }

    /** A value in [0, 1) that looks the same on every visit to a spot. */
    private static double roll(int x, int purpose, int z) {
        // Coordinates and purpose are multiplied and xored, then squared and mixed again in
        // wrapping long arithmetic; the shift drops the low bits and floorMod keeps the result in
        // 0..9999 even when mixed is negative, giving 0.0 to 0.9999 in steps of 0.0001.
        long mixed = (long) x * 3129871L ^ (long) z * 116129781L
                ^ (long) purpose * -7046029254386353131L;
        mixed = mixed * mixed * 42317861L + mixed * 11L;
        return Math.floorMod(mixed >> 16, 10000) / 10000.0;
    }

    /**
     * Fills with dirt downward from just below the surface through air, fluid and replaceable
     * blocks, stopping at the first solid block or after 23 blocks, so a floor raised above lower
     * land gets a dirt body beneath it.
     */
    private static void fillDown(WorldGenLevel level, int x, int top, int z) {
        for (int y = top - 1; y > top - FOOTING; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(pos);
            // Fluids count as fillable, so water or lava under a raised floor becomes dirt.
            if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) {
                break;
            }
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 2);
        }
    }
}
