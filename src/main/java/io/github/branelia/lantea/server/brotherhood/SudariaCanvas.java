/*
 * Queues world-generation work so it runs only when the chunk it lands in is generated. Callers
 * add column shapers, block placements and block-entity setup at world coordinates, and each is
 * filed under the chunk holding its x and z. build then replays one chunk's work in a fixed order:
 * columns first, then blocks, then block-entity setup, so the blocks carrying those entities are
 * already placed. get reads back a queued block and answers air where nothing is queued.
 */
package io.github.branelia.lantea.server.brotherhood;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Column work, blocks and block-entity setup queued per chunk, applied when that chunk is built. */
final class SudariaCanvas {

    @FunctionalInterface
    interface Column {
        void shape(WorldGenLevel level, int x, int z);
    }

    /**
     * Holds world coordinates, not chunk-local ones, so the shaper receives the same x and z it
     * was queued with.
     */
    private record Shaping(int x, int z, Column column) {}

    /** One chunk's work: columns shaped, blocks laid, and block entities filled. */
    private static final class Part {
        private final List<Shaping> columns = new ArrayList<>();
        /**
         * Insertion order decides placement order; queuing a position again replaces its state but
         * keeps its first place in that order.
         */
        private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        private final Map<BlockPos, Consumer<BlockEntity>> holds = new LinkedHashMap<>();
    }

    private final Map<Long, Part> parts = new HashMap<>();

    private Part part(int x, int z) {
        // The shift floors, so x = -1 falls in chunk -1 and x = 16 in chunk 1.
        return parts.computeIfAbsent(ChunkPos.asLong(x >> 4, z >> 4), key -> new Part());
    }

    void column(int x, int z, Column work) {
        part(x, z).columns.add(new Shaping(x, z, work));
    }

    void set(BlockPos pos, BlockState state) {
        // Stored immutable so that a mutable position the caller keeps moving cannot change the
        // key.
        part(pos.getX(), pos.getZ()).blocks.put(pos.immutable(), state);
    }

    BlockState get(BlockPos pos) {
        Part part = parts.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        // Only queued blocks are seen here, not what column work or the world holds.
        BlockState state = part == null ? null : part.blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    void holds(BlockPos pos, Consumer<BlockEntity> inside) {
        part(pos.getX(), pos.getZ()).holds.put(pos.immutable(), inside);
    }

    void build(WorldGenLevel level, int cx, int cz) {
        Part part = parts.get(ChunkPos.asLong(cx, cz));
        if (part == null) return;
        for (Shaping s : part.columns) s.column().shape(level, s.x(), s.z());
        for (Map.Entry<BlockPos, BlockState> block : part.blocks.entrySet()) {
            level.setBlock(block.getKey(), block.getValue(), Block.UPDATE_CLIENTS);
            if (joins(block.getValue())) {
                // Let the chunk re-derive the shape once its neighbours stand.
                level.getChunk(block.getKey()).markPosForPostprocessing(block.getKey());
            }
        }
        for (Map.Entry<BlockPos, Consumer<BlockEntity>> held : part.holds.entrySet()) {
            BlockEntity entity = level.getBlockEntity(held.getKey());
            // Setup is skipped when the block at that position has no block entity.
            if (entity != null) held.getValue().accept(entity);
        }
    }

    /** Blocks whose state depends on their neighbours, and fluids: these need post-processing. */
    private static boolean joins(BlockState state) {
        Block block = state.getBlock();
        return block instanceof StairBlock || block instanceof FenceBlock
            || block instanceof FenceGateBlock || block instanceof WallBlock
            || block instanceof IronBarsBlock || block instanceof DoorBlock
            || !state.getFluidState().isEmpty();
    }

}
