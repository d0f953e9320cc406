/*
 * Builds a gate room from a GateRoomLayout derived only from the origin and the stair mouth, then
 * stands a gate and a DHD in it. The same derivation runs in bounds when the piece is constructed
 * and lazily in layout, so the box and the placed blocks agree, and only the origin and mouth need
 * saving. For each chunk, postProcess writes the layout cells that fall inside that chunk, then
 * the gate and the DHD. The gate takes its identity from the first planet in this dimension whose
 * gate has no declared column. The DHD is stocked with master, power and memory crystals unless it
 * already holds a master crystal.
 */
package io.github.branelia.lantea.worldgen.gateroom;

import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.gateroom.GateRoomLayout;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.worldgen.StandingGate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The gate room: the layout's blocks, a standing gate and a DHD. The DHD is
 * stocked with a master crystal, a power crystal and a memory crystal that
 * holds Abydos's address when that address resolves.
 */
public final class GateRoomPiece extends StructurePiece {

    /** Facing of the gate and the DHD. */
    private static final Direction FACING = Direction.SOUTH;

    /** The planet whose address the memory crystal holds. */
    private static final String ABYDOS = "lantea:abydos";

    /**
     * The world position that every layout cell offset is added to.
     */
    private final BlockPos origin;
    /**
     * The stair length handed to GateRoomLayout.build along with the seed.
     */
    private final int mouth;

    /** Derived from origin and mouth on demand — the piece stores neither block data nor a geometry snapshot. */
    private volatile GateRoomLayout layout;

    /**
     * Computes the box from the layout, so it covers exactly the cells postProcess may write.
     */
    GateRoomPiece(final BlockPos origin, final int mouth) {
        super(LanteaStructures.GATE_ROOM_PIECE.get(), 0, bounds(origin, mouth));

        this.origin = origin;
        this.mouth = mouth;
    }

    public GateRoomPiece(final CompoundTag tag) {
        super(LanteaStructures.GATE_ROOM_PIECE.get(), tag);

        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.mouth = tag.getInt("Mouth");
    }

    /** The bounding box derives the layout just as postProcess does — identical inputs, no mutable state. */
    private static BoundingBox bounds(final BlockPos origin, final int mouth) {
        // The array is read as min x, y, z then max x, y, z, all relative to the origin.
        final int[] box = GateRoomLayout.build(mouth, seed(origin)).bounds();

        return new BoundingBox(
                origin.getX() + box[0], origin.getY() + box[1], origin.getZ() + box[2],
                origin.getX() + box[3], origin.getY() + box[4], origin.getZ() + box[5]);
    }

    /** A fixed odd number: postProcess must reproduce the bounds-time layout exactly. */
    private static long seed(final BlockPos origin) {
        // The packed position times the constant wraps in 64-bit arithmetic, so each origin gives
        // a repeatable seed.
        return origin.asLong() * 0x9E3779B97F4A7C15L;
    }

    /**
     * Double-checked locking: the volatile read skips the lock once the layout is built, and the
     * second read inside the lock stops two threads from both building it.
     */
    private GateRoomLayout layout() {
        GateRoomLayout built = this.layout;

        if (built == null) {
            synchronized (this) {
                built = this.layout;

                if (built == null) {
                    built = GateRoomLayout.build(this.mouth, seed(this.origin));
                    this.layout = built;
                }
            }
        }

        return built;
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
        tag.putInt("Mouth", this.mouth);
    }

    @Override
    public void postProcess(
            final WorldGenLevel level,
            final StructureManager structures,
            final ChunkGenerator generator,
            final RandomSource random,
            final BoundingBox chunk,
            final ChunkPos chunkPos,
            final BlockPos reference) {
        // Cells outside this chunk are skipped here and written when their own chunk is processed;
        // the cached layout serves every chunk call.
        for (final var entry : this.layout().blocks().entrySet()) {
            final GateRoomLayout.Cell cell = entry.getKey();
            final BlockPos pos = this.origin.offset(cell.x(), cell.y(), cell.z());

            if (!chunk.isInside(pos)) {
                continue;
            }

            // Only clients are notified, so no neighbour updates run during worldgen.
            level.setBlock(pos, state(entry.getValue()), Block.UPDATE_CLIENTS);
        }

        this.standGate(level, chunk);
        this.standDhd(level, chunk);
    }

    private static BlockState state(final GateRoomLayout.Kind kind) {
        // Every kind not listed is written as cave air.
        return switch (kind) {
            case SANDSTONE -> Blocks.SANDSTONE.defaultBlockState();
            case SMOOTH_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case CUT_SANDSTONE -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case SANDSTONE_SLAB -> Blocks.SANDSTONE_SLAB.defaultBlockState();
            // The stairs always face south, the same direction as FACING.
            case STAIRS -> Blocks.SANDSTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
            case SAND -> Blocks.SAND.defaultBlockState();
            case ORANGE_TERRACOTTA -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
            case BLUE_TERRACOTTA -> Blocks.BLUE_TERRACOTTA.defaultBlockState();
            case COBWEB -> Blocks.COBWEB.defaultBlockState();
            case DECORATED_POT -> Blocks.DECORATED_POT.defaultBlockState();
            case DEAD_BUSH -> Blocks.DEAD_BUSH.defaultBlockState();
            case BRAZIER -> LanteaBlocks.BRAZIER.get().defaultBlockState();
            default -> Blocks.CAVE_AIR.defaultBlockState();
        };
    }

    private void standGate(final WorldGenLevel level, final BoundingBox chunk) {
        final GateRoomLayout.Cell cell = GateRoomLayout.GATE;

        final String dimension = level.getLevel().dimension().location().toString();

        // Picks the first planet in this dimension whose gate declares no column. The identity is
        // null unless that planet has a gate id and its address resolves with the level seed and
        // the configured randomness.
        final StandingGate identity = PlanetLoader.current().all().stream()
                .filter(planet -> planet.dimension().equals(dimension))
                .filter(planet -> planet.gate().filter(gate -> gate.column().isEmpty()).isPresent())
                .findFirst()
                .flatMap(planet -> planet.gateId().flatMap(id -> PlanetAddresses
                                .of(planet, level.getSeed(), LanteaConfig.planetAddressesRandom())
                                .map(address -> new StandingGate(id, address))))
                .orElse(null);

        // The gate stands at the layout's GATE cell facing FACING, and the current chunk box is
        // passed along with it.
        StandingGate.stand(level, chunk, this.origin.offset(cell.x(), cell.y(), cell.z()), FACING, identity);
    }

    private void standDhd(final WorldGenLevel level, final BoundingBox chunk) {
        final GateRoomLayout.Cell cell = GateRoomLayout.DHD;
        final BlockPos pos = this.origin.offset(cell.x(), cell.y(), cell.z());

        // Only the chunk that holds the DHD's cell places and stocks it.
        if (!chunk.isInside(pos)) {
            return;
        }

        level.setBlock(pos, LanteaBlocks.DHD.get().defaultBlockState().setValue(DhdBlock.FACING, FACING), Block.UPDATE_CLIENTS);

        // Stocking is skipped when no DHD block entity is present or a master crystal is already
        // in place, so a DHD that was stocked earlier is not refilled.
        if (!(level.getBlockEntity(pos) instanceof final DhdBlockEntity dhd) || dhd.hasMasterCrystal()) {
            return;
        }

        // The master crystal goes into the master slot's only index.
        dhd.masterSlot().setStackInSlot(0, new ItemStack(LanteaItems.DHD_MASTER_CRYSTAL.get()));

        // The power crystal carries Earth's found charge; the memory crystal logs Abydos's address.
        final ItemStack charged = new ItemStack(LanteaItems.DHD_POWER_CRYSTAL.get());
        // The charge is taken with an argument of zero.
        DhdCrystalItem.setCharge(charged, PowerCrystal.Found.EARTH.charge(0.0));
        dhd.powerCrystalSlot().setStackInSlot(0, charged);

        ItemStack memory = new ItemStack(LanteaItems.DHD_MEMORY_CRYSTAL.get());

        // The log is written only when Abydos is loaded and its address resolves; otherwise a
        // blank memory crystal is still placed.
        PlanetLoader.current().byId(ABYDOS)
                .flatMap(abydos -> PlanetAddresses.of(abydos, level.getSeed(),
                        LanteaConfig.planetAddressesRandom()))
                .ifPresent(address -> DhdCrystalItem.setLog(memory,
                        ConnectionLog.empty().record(
                                new ConnectionLog.Entry(address, true, 0L))));
        // The memory crystal goes into auxiliary slot 1.
        dhd.auxiliarySlots().setStackInSlot(1, memory);
    }
}
