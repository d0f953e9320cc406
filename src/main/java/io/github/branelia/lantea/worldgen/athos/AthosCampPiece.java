package io.github.branelia.lantea.worldgen.athos;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.branelia.lantea.core.athos.CampPlan;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** The whole camp as a single piece, pasted one generation chunk at a time, levelling the ground it stands on. Its bounds cover the square plus the blend band around it. */
public final class AthosCampPiece extends StructurePiece {
    /** The depth below the origin that fill still reaches. */
    private static final int FOOTING = 24;
    /** The height above the origin up to which anything in the way is cleared. */
    private static final int CLEARED_ABOVE = 36;
    /** How wide the blend between the built square and the untouched wilderness is, in blocks. */
    private static final double EASE = 14.0D;
    /**
     * These are 73 and 61, so the box spans 147 by 123 columns.
     */
    private static final int HALF_X = (int) Math.ceil(72.0D) + 1;
    private static final int HALF_Z = (int) Math.ceil(60.0D) + 1;
    /** Sends changes to clients without neighbour updates. */
    private static final int FLAGS = Block.UPDATE_CLIENTS;

    /**
     * The plan is written after chunks, so a thread that sees a non-null plan also sees the
     * buckets.
     */
    private static volatile CampPlan plan;
    /** The placed blocks bucketed by the chunk they land in, relative to the origin. */
    private static volatile Map<Long, List<CampPlan.Placed>> chunks;
    /**
     * This is shared across generation threads, which is why it is a concurrent map.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    private final BlockPos origin;

    /** Fresh placement at the given origin. */
    AthosCampPiece(final BlockPos origin) {
        super(LanteaStructures.ATHOS_CAMP_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
    }

    /** Reloaded, from the saved origin. */
    public AthosCampPiece(final CompoundTag tag) {
        super(LanteaStructures.ATHOS_CAMP_PIECE.get(), tag);
        // These keys must match the ones written in addAdditionalSaveData.
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    }

    private static BoundingBox bounds(final BlockPos origin) {
        return new BoundingBox(origin.getX() - HALF_X, origin.getY() - FOOTING, origin.getZ() - HALF_Z,
                origin.getX() + HALF_X, origin.getY() + CLEARED_ABOVE, origin.getZ() + HALF_Z);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
    }

    public BlockPos origin() {
        return this.origin;
    }

    /** The parsed plan, built once, along with the placed blocks bucketed by chunk. */
    public static CampPlan plan() {
        // This is double-checked locking, so only one thread builds the plan and fills chunks.
        CampPlan built = plan;
        if (built == null) {
            synchronized (AthosCampPiece.class) {
                built = plan;
                if (built == null) {
                    built = CampPlan.build();
                    final Map<Long, List<CampPlan.Placed>> byChunk = new HashMap<>();
                    for (final CampPlan.Placed placed : built.placed()) {
                        // The bucket x goes in the high 32 bits and z in the low 32 bits. The mask
                        // stops a negative z from overwriting the high half; for example, z -1
                        // gives bucket -1, stored as 0xFFFFFFFF. Buckets are 16-block cells
                        // relative to the origin, not world chunks.
                        final long key = ((long) (placed.x() >> 4)) << 32 | ((placed.z() >> 4) & 0xFFFFFFFFL);
                        byChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(placed);
                    }
                    // This must be assigned before plan, because readers test plan first.
                    chunks = byChunk;
                    plan = built;
                }
            }
        }
        return built;
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structures, final ChunkGenerator generator,
                            final RandomSource random, final BoundingBox chunkBox, final ChunkPos chunk, final BlockPos pivot) {
        // This makes sure chunks is filled before it is read below.
        plan();
        // The ground is levelled first, so clearing cannot remove the camp blocks placed
        // afterwards.
        ground(level, chunkBox);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The chunk box is moved into origin-relative coordinates, because the buckets are cells
        // relative to the origin. One world chunk can therefore overlap several of them.
        final int lx0 = chunkBox.minX() - this.origin.getX();
        final int lz0 = chunkBox.minZ() - this.origin.getZ();
        final int lx1 = chunkBox.maxX() - this.origin.getX();
        final int lz1 = chunkBox.maxZ() - this.origin.getZ();
        for (int cx = lx0 >> 4; cx <= lx1 >> 4; cx++) {
            for (int cz = lz0 >> 4; cz <= lz1 >> 4; cz++) {
                // This must use the same key formula as plan().
                final List<CampPlan.Placed> here = chunks.get(((long) cx) << 32 | (cz & 0xFFFFFFFFL));
                if (here == null) {
                    continue;
                }
                for (final CampPlan.Placed placed : here) {
                    pos.set(this.origin.getX() + placed.x(), this.origin.getY() + placed.y(),
                            this.origin.getZ() + placed.z());
                    // A cell can reach past this chunk, so each block is checked against the chunk
                    // box.
                    if (chunkBox.isInside(pos)) {
                        level.setBlock(pos, state(placed.state()), FLAGS);
                    }
                }
            }
        }
    }

    /** Levels every column of the box that is not left to a lake, grading from the square out across the blend band. */
    private void ground(final WorldGenLevel level, final BoundingBox box) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                final int lx = x - this.origin.getX();
                final int lz = z - this.origin.getZ();
                // Columns kept for a lake are left untouched.
                if (CampPlan.lakeLevels(lx, lz)) {
                    continue;
                }
                level(level, this.origin, pos, x, z, CampPlan.outside(lx, lz), EASE);
            }
        }
    }

    /**
     * Settles one column for the camp. {@code out} is how many blocks past the square's edge the column sits; columns past
     * {@code ease} are left alone. Inside the square the ground is set just below the origin, across the band it eases
     * toward the existing ground along a smoothstep. Above the target the column is cleared, below it is filled with dirt
     * under a grass top, at most {@link #FOOTING} blocks deep.
     */
    static void level(final WorldGenLevel level, final BlockPos origin, final BlockPos.MutableBlockPos pos,
                      final int x, final int z, final double out, final double ease) {
        if (out > ease) {
            return;
        }
        final int base = origin.getY() - 1;
        // The worldgen heightmap is used while it is primed; otherwise the final one is used.
        final Heightmap.Types map = level.getChunk(x >> 4, z >> 4).hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR_WG)
                ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.OCEAN_FLOOR;
        // This is the y of the topmost ground block, one below the first free height.
        final int top = level.getHeight(map, x, z) - 1;
        final int target;
        if (out <= 0.0D) {
            target = base;
        } else {
            final double t = Math.min(1.0D, out / ease);
            // This is a smoothstep from base at the square's edge to the existing ground at the
            // band's edge. For example, base 63, top 73, out 7 and ease 14 give t 0.5, weight 0.5
            // and target 68.
            target = (int) Math.round(base + (top - base) * (t * t * (3.0D - 2.0D * t)));
        }
        final boolean inside = out <= 0.0D;
        final int clearFrom = target + 1;
        // In the band, ground already at or below the target gives clearTo below clearFrom, so
        // nothing is cleared there.
        final int clearTo = inside ? Math.max(top, target) + CLEARED_ABOVE
                : top <= target ? top : Math.max(top, target) + CLEARED_ABOVE;
        // Clearing never goes higher than CLEARED_ABOVE over the origin, the top of the piece's
        // box.
        for (int y = clearFrom; y <= Math.min(clearTo, origin.getY() + CLEARED_ABOVE); y++) {
            pos.set(x, y, z);
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
            }
        }
        // When the ground is at or above the target, only the target block is rewritten as grass.
        // Otherwise the gap from top + 1 up to the target is filled, but never deeper than
        // FOOTING.
        for (int y = Math.max(Math.min(top + 1, target), target - FOOTING); y <= target; y++) {
            pos.set(x, y, z);
            level.setBlock(pos, y == target ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState(),
                    FLAGS);
        }
    }

    /** A state by its baked string, parsed once. */
    static BlockState state(final String text) {
        // A parse failure throws and leaves nothing cached, so the same text fails again on the
        // next call.
        return STATES.computeIfAbsent(text, AthosCampPiece::parse);
    }

    private static BlockState parse(final String text) {
        try {
            // false refuses block entity data in the text.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState();
        } catch (final CommandSyntaxException e) {
            throw new IllegalStateException("Athosian camp: no block state " + text, e);
        }
    }
}
