/*
 * Places the PXY-887 village as one structure piece whose box covers the whole plan, writing its
 * blocks chunk by chunk during post-processing. The plan is built lazily, once, from the valley's
 * ground heights and is indexed by chunk. Both the plan and that index live in static fields
 * shared by every piece. Each postProcess call first makes sure the plan exists, then looks up
 * that chunk's list and sets the listed blocks that fall inside the chunk's box. Block state
 * strings are parsed once and cached by their text.
 */
package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.branelia.lantea.core.pxy887.VillagePlan;
import io.github.branelia.lantea.registry.LanteaStructures;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * PXY-887's village, placed block by block.
 *
 * <p>One piece whose bounds cover the whole village; each chunk it is processed in sets only the
 * planned blocks that fall inside that chunk's box.</p>
 */
public final class Pxy887VillagePiece extends StructurePiece {

    /**
     * Only the client-update flag is passed, so a placed block is sent to clients but does not
     * notify its neighbours.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS;

    private static volatile VillagePlan plan;
    /**
     * Written inside the lock before plan is, so a thread that reads a non-null plan also sees
     * this index.
     */
    private static volatile Map<Long, List<VillagePlan.Placed>> chunks;
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    Pxy887VillagePiece() {
        // bounds() calls plan(), so making a fresh piece builds the plan if nothing has built it
        // yet.
        super(LanteaStructures.PXY887_VILLAGE_PIECE.get(), 0, bounds());
    }

    /**
     * Nothing extra is saved, so a reloaded piece gets its blocks back through the plan() call in
     * postProcess.
     */
    public Pxy887VillagePiece(final CompoundTag tag) {
        super(LanteaStructures.PXY887_VILLAGE_PIECE.get(), tag);
    }

    /**
     * The village plan. It is built once, and any thread reaching it while it is being built waits
     * instead of building it again.
     */
    public static VillagePlan plan() {
        VillagePlan built = plan;
        if (built == null) {
            synchronized (Pxy887VillagePiece.class) {
                built = plan;
                if (built == null) {
                    built = VillagePlan.build((x, z) -> Pxy887Ground.valley().top(x, z));
                    chunks = built.byChunk();
                    plan = built;
                }
            }
        }
        return built;
    }

    private static BoundingBox bounds() {
        final int[] b = plan().bounds();
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext ctx, final CompoundTag tag) {}

    @Override
    public void postProcess(
            final WorldGenLevel level,
            final StructureManager structures,
            final ChunkGenerator generator,
            final RandomSource random,
            final BoundingBox chunkBox,
            final ChunkPos chunk,
            final BlockPos pivot) {
        plan();
        // Puts chunk x in the high 32 bits and z in the low 32, masking z so a negative value does
        // not fill the high bits; chunk (1, -1) gives 0x00000001FFFFFFFF. A list is found only if
        // it was stored under this same packing.
        final List<VillagePlan.Placed> here = chunks.get(((long) chunk.x << 32) | (chunk.z & 0xFFFFFFFFL));
        if (here == null) {
            return;
        }
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (final VillagePlan.Placed placed : here) {
            pos.set(placed.x(), placed.y(), placed.z());
            // Blocks listed for this chunk but lying outside the box being processed are skipped
            // rather than set.
            if (chunkBox.isInside(pos)) {
                level.setBlock(pos, state(placed.state()), FLAGS);
            }
        }
    }

    static BlockState state(final String text) {
        // On the concurrent map, each distinct text is parsed at most once, and the same
        // BlockState is reused for every later block with that text.
        return STATES.computeIfAbsent(text, Pxy887VillagePiece::parse);
    }

    private static BlockState parse(final String text) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState();
        } catch (final CommandSyntaxException e) {
            // Text that does not parse stops generation with an error naming it, instead of
            // placing some other block.
            throw new IllegalStateException("PXY-887 village: no block state " + text, e);
        }
    }
}
