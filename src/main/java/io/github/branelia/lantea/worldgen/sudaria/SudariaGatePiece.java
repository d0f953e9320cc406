/*
 * Builds a gate site while the world generates: rock columns shaped by SudariaGateRock around a
 * gate raised RAISE blocks above the origin, a levelled three-by-three floor for the DHD, then the
 * gate and DHD themselves. The package-level constructor fixes the bounding box. The tag
 * constructor and addAdditionalSaveData carry origin, gate id and address through NBT. postProcess
 * runs once per chunk the box touches and writes only inside that chunk's box. Every block pick
 * comes from roll, a pure hash of coordinates, and the DHD floor comes from generator heights
 * rather than placed blocks, so all chunks of one piece agree.
 */
package io.github.branelia.lantea.worldgen.sudaria;

import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.sudaria.SudariaGateRock;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The Sudaria gate mount: a shaped rock around the gate, with a dais and a step, and a
 * levelled floor for the DHD beside it.
 */
public final class SudariaGatePiece extends StructurePiece {

    /**
     * Both the gate and the DHD are stood facing this way.
     */
    private static final Direction FACING = Direction.EAST;

    // Depth below the origin that the piece fills down to.
    private static final int FOOTING = 16;
    /**
     * Air kept above the gate; clearAbove empties columns up to origin.y + RAISE + OPEN_HEIGHT,
     * which is also the top of the bounding box.
     */
    private static final int OPEN_HEIGHT = 10;

    // Reach of the rock west, north and south of the origin, and east of it.
    private static final int REACH = 11;
    /**
     * The rock loop runs dx from -REACH to EAST_REACH, so the rock reaches three blocks further
     * east than in the other directions.
     */
    private static final int EAST_REACH = 14;
    // Height of the gate above the origin.
    private static final int RAISE = 2;
    // Offset of the DHD from the origin.
    private static final int DHD_X = 9;
    /**
     * The DHD floor spans dx 8 to 10 and dz 4 to 6, inside the rock's reach, so columns where rock
     * stands are skipped there.
     */
    private static final int DHD_Z = 5;

    private final BlockPos origin;
    private final GateId gateId;
    private final GateAddress address;

    SudariaGatePiece(BlockPos origin, GateId gateId, GateAddress address) {
        // With the constants as set, the box spans x from -11 to +14 (max of 14 and 10), y from
        // -16 to +12 and z from -11 to +11 (max of 11 and 6), relative to the origin.
        super(LanteaStructures.SUDARIA_GATE_PIECE.get(), 0,
                new BoundingBox(
                        origin.getX() - REACH, origin.getY() - FOOTING,
                        origin.getZ() - REACH,
                        origin.getX() + Math.max(EAST_REACH, OPEN_HEIGHT),
                        origin.getY() + RAISE + OPEN_HEIGHT,
                        origin.getZ() + Math.max(REACH, DHD_Z + 1)));
        this.origin = origin;
        this.gateId = gateId;
        this.address = address;
    }

    /**
     * Rebuilds a saved piece. A stored address that fails to parse leaves address null, and the
     * gate is then stood with no StandingGate.
     */
    public SudariaGatePiece(CompoundTag tag) {
        super(LanteaStructures.SUDARIA_GATE_PIECE.get(), tag);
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

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
        tag.putUUID("GateId", gateId.value());
        // A null address writes no key.
        if (address != null) {
            tag.putString("GateAddress", AddressCodec.format(address));
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        // Worked out once, before this chunk places anything, so later writes cannot shift it.
        int dhdFloor = dhdFloor(level, generator);
        int ground = origin.getY();

        // Raise the rock columns and back-fill below them.
        for (int dx = -REACH; dx <= EAST_REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                // Columns outside this chunk's box are left to the chunk that owns them.
                if (!chunkBox.isInside(x, ground, z)) {
                    continue;
                }

                // A height of zero means no rock at this offset, and the column stays untouched.
                int high = SudariaGateRock.height(dx, dz);
                if (high == 0) {
                    continue;
                }

                // Empties everything from one block above the rock's top up to the open ceiling.
                clearAbove(level, x, ground + high + 1, z);
                boolean step = SudariaGateRock.onStep(dx, dz);
                // The rock fills ground + 1 up to ground + high inclusive.
                for (int up = 1; up <= high; up++) {
                    boolean top = up == high;
                    BlockState block;
                    // On the step, the top block is an andesite stair facing west and the blocks
                    // beneath it are plain stone.
                    if (step && top) {
                        block = Blocks.ANDESITE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST);
                    } else if (step) {
                        block = Blocks.STONE.defaultBlockState();
                    } else {
                        block = rock(dx, dz, up, top, x, z);
                    }
                    level.setBlock(new BlockPos(x, ground + up, z), block, Block.UPDATE_CLIENTS);
                }
                // Fills downward from the ground level itself, so gaps under the rock are closed.
                fillDown(level, x, ground, z, Blocks.STONE.defaultBlockState());
            }
        }

        // Level a floor for the DHD where no rock stands.
        for (int dx = DHD_X - 1; dx <= DHD_X + 1; dx++) {
            for (int dz = DHD_Z - 1; dz <= DHD_Z + 1; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                if (!chunkBox.isInside(x, dhdFloor, z)) {
                    continue;
                }
                // Rock columns keep their blocks; the floor only fills the gaps between them.
                if (SudariaGateRock.height(dx, dz) > 0) {
                    continue;
                }
                // The DHD stands at dhdFloor. Its surface block goes one below, chosen with roll
                // purpose 1 (half andesite, half cobblestone), with dirt filled under it.
                clearAbove(level, x, dhdFloor, z);
                level.setBlock(new BlockPos(x, dhdFloor - 1, z),
                        roll(x, 1, z) < 0.5 ? Blocks.ANDESITE.defaultBlockState()
                                : Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                fillDown(level, x, dhdFloor - 2, z, Blocks.DIRT.defaultBlockState());
            }
        }

        // Stand the gate and its DHD.
        StandingGate.stand(level, chunkBox, origin.offset(0, RAISE, 0), FACING,
                address == null ? null : new StandingGate(gateId, address), GateKind.PEGASUS);

        // The seed is the hash of a UUID built from the origin's packed long and the gate id's low
        // bits, so one site always gets the same value.
        PlanetDhd.stand(level, chunkBox, new BlockPos(origin.getX() + DHD_X, dhdFloor,
                        origin.getZ() + DHD_Z), FACING,
                new UUID(origin.asLong(), gateId.value().getLeastSignificantBits()).hashCode(),
                List.of(), PowerCrystal.Found.ELSEWHERE, GateKind.PEGASUS, true);
    }

    /** The face of the rock: stone and andesite below, a mixed capping on top, the dais laid
     * mostly in polished andesite. */
    private static BlockState rock(int dx, int dz, int up, boolean top, int x, int z) {
        // Purpose 10 + up gives each layer of a column its own roll, separate from the floor's
        // purpose 1.
        double r = roll(x, 10 + up, z);
        // A dais top is 50% polished andesite, 30% andesite, 15% cobblestone and 5% mossy
        // cobblestone.
        if (SudariaGateRock.onDais(dx, dz) && top) {
            return r < 0.50 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : r < 0.80 ? Blocks.ANDESITE.defaultBlockState()
                    : r < 0.95 ? Blocks.COBBLESTONE.defaultBlockState()
                    : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }
        // Blocks below the top are 60% stone and 40% andesite.
        if (!top) {
            return r < 0.60 ? Blocks.STONE.defaultBlockState() : Blocks.ANDESITE.defaultBlockState();
        }
        // A one-block-high column's top is 40% grass, 35% mossy cobblestone and 25% andesite.
        if (up == 1) {
            return r < 0.40 ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : r < 0.75 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : Blocks.ANDESITE.defaultBlockState();
        }
        // Taller tops are 35% stone, 30% andesite, 25% mossy cobblestone and 10% cobblestone.
        return r < 0.35 ? Blocks.STONE.defaultBlockState()
                : r < 0.65 ? Blocks.ANDESITE.defaultBlockState()
                : r < 0.90 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                : Blocks.COBBLESTONE.defaultBlockState();
    }

    /**
     * The highest natural surface under the DHD, read off the world's own heightmap.
     */
    private int dhdFloor(WorldGenLevel level, ChunkGenerator generator) {
        // The noise state comes from the server level's chunk source, which getBaseHeight needs.
        RandomState noise = level.getLevel().getChunkSource().randomState();
        // Takes the maximum WORLD_SURFACE_WG height over the nine DHD columns, so the floor sits
        // at or above the highest natural ground there.
        int floor = Integer.MIN_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                floor = Math.max(floor, generator.getBaseHeight(
                        origin.getX() + DHD_X + dx, origin.getZ() + DHD_Z + dz,
                        Heightmap.Types.WORLD_SURFACE_WG, level, noise));
            }
        }
        return floor;
    }

    /** A deterministic pick per column, so every chunk that lays this builds the same rock. */
    private static double roll(int x, int purpose, int z) {
        // Each coordinate and the purpose get their own multiplier before the XOR. Long overflow
        // wraps, and the result depends only on the three inputs.
        long mixed = x * 3_129_871L ^ z * 116_129_781L ^ purpose * -7_046_029_254_386_353_131L;
        mixed = mixed * mixed * 42_317_861L + mixed * 11L;
        // floorMod keeps the remainder between 0 and 9999 even when the shifted value is negative,
        // so the result lies in [0, 0.9999] in steps of 0.0001.
        return Math.floorMod(mixed >> 16, 10_000) / 10_000.0;
    }

    private void clearAbove(WorldGenLevel level, int x, int y, int z) {
        // Inclusive of the ceiling. A start above origin.y + 12 clears nothing.
        for (int up = y; up <= origin.getY() + RAISE + OPEN_HEIGHT; up++) {
            level.setBlock(new BlockPos(x, up, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Fill air, fluid and replaceable blocks below a column down to the footing. */
    private void fillDown(WorldGenLevel level, int x, int y, int z, BlockState fill) {
        // Stops above origin.y - FOOTING; for an origin at y 64, the lowest block filled is 49.
        // The loop ends at the first solid block that is not replaceable and holds no fluid.
        for (int down = y; down > origin.getY() - FOOTING; down--) {
            BlockPos pos = new BlockPos(x, down, z);
            BlockState below = level.getBlockState(pos);
            if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) {
                break;
            }
            level.setBlock(pos, fill, Block.UPDATE_CLIENTS);
        }
    }
}
