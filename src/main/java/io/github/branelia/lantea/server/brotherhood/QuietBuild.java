package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Settlement building that cleans up after itself: natural trees cut by a build are felled
 * whole, leaves left without a log nearby are removed, and item drops spawned by the work
 * are cancelled.
 */
public final class QuietBuild {

    /** Most steps a leaf may stand from a cut block or a log to be counted. */
    private static final int REACH = 6;
    /** Ticks after a build during which drops near the built columns are still cancelled. */
    private static final long AFTER = 5;
    /** Horizontal reach of a tree flood from its first log. */
    private static final int SPAN = 12;
    /** A log blob larger than this is not felled. */
    private static final int MOST_LOGS = 256;

    /** Depth of nested {@link #run} calls — inner runs leave the cleanup to the outermost one. */
    private static int depth;
    /** Every position the current build placed where a natural block had grown. */
    private static final Set<BlockPos> TAKEN = new HashSet<>();
    /** The leaves of {@link #TAKEN}. */
    private static final Set<BlockPos> CUT_LEAVES = new HashSet<>();
    /** The logs of {@link #TAKEN}. */
    private static final Set<BlockPos> CUT_LOGS = new HashSet<>();
    /** Columns touched by recent builds: drops near these are cancelled. */
    private static final Set<Long> COLUMNS = new HashSet<>();
    /** The game time until which drops near {@link #COLUMNS} are cancelled. */
    private static long quietUntil = Long.MIN_VALUE;

    private QuietBuild() {}

    /** Run {@code build} as one routine work: on the outermost return, the trees and leaves its
     *  building cut are cleaned up and the area is granted the usual grace period. Nested runs defer. */
    static <T> T run(ServerLevel level, Supplier<T> build) {
        // The previous build's columns are kept while its grace period still runs, so drops near
        // either build stay cancelled. They are dropped only on an outermost entry after that
        // period.
        if (depth == 0 && level.getGameTime() > quietUntil) COLUMNS.clear();
        depth++;
        try {
            T built = build.get();
            // Only the outermost run fells and settles, once all nested work has been placed.
            // Nothing happens when no natural block was replaced.
            if (depth == 1 && !TAKEN.isEmpty()) { fell(level); settle(level); }
            return built;
        } finally {
            // This runs even when the build throws, so a failed build never leaves its footprint
            // to the next one.
            depth--;
            if (depth == 0) {
                TAKEN.clear();
                CUT_LEAVES.clear();
                CUT_LOGS.clear();
                // The grace period counts from the end of the build: finishing at game time 100
                // cancels nearby drops through time 105.
                quietUntil = level.getGameTime() + AFTER;
            }
        }
    }

    /** {@code level.setBlock} for settlement work, noting what was replaced while a build runs:
     *  a natural block replaced by anything but a log joins the footprint; placing a log
     *  removes the position from it. */
    static void set(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        if (depth > 0) {
            // Every touched column is recorded, natural or not, because drops can appear anywhere
            // the build worked. The key packs block x and z, not chunk coordinates.
            COLUMNS.add(ChunkPos.asLong(pos.getX(), pos.getZ()));
            // Placing a log over a position cut earlier in the same run undoes that entry. The
            // footprint then holds only positions left without wood.
            if (state.is(BlockTags.LOGS)) {
                TAKEN.remove(pos);
                CUT_LEAVES.remove(pos);
                CUT_LOGS.remove(pos);
            } else {
                // This must be read before the setBlock below, while the replaced state is still
                // there.
                BlockState was = level.getBlockState(pos);
                if (SudariaSettlement.natural(was)) {
                    // The position may be a mutable cursor, so a fixed copy is stored.
                    BlockPos at = pos.immutable();
                    TAKEN.add(at);
                    if (was.is(BlockTags.LOGS)) CUT_LOGS.add(at);
                    else if (was.hasProperty(LeavesBlock.DISTANCE)) CUT_LEAVES.add(at);
                }
            }
        }
        if (level.setBlock(pos, state, flags) && depth > 0) BuildLight.touched(level, pos);
    }

    /** {@link #set} with air. */
    static void air(ServerLevel level, BlockPos pos, int flags) {
        set(level, pos, Blocks.AIR.defaultBlockState(), flags);
    }

    /** Cancel newly spawned item entities in Sudaria while a build runs, or shortly after one
     *  near the columns it touched. */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only new spawns are cancelled. Items read back from saved chunks are always kept.
        if (event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(SudariaCrypt.SUDARIA)) return;
        // While a build runs, every new item in Sudaria is cancelled. Afterwards only items near a
        // touched column are cancelled, and only until quietUntil.
        if (depth > 0 || level.getGameTime() <= quietUntil && near(item.getBlockX(), item.getBlockZ())) {
            event.setCanceled(true);
        }
    }

    /**
     * Looks at the 3×3 block columns around the item. An item at x 10, z 5 matches any recorded
     * column from 9..11 by 4..6.
     */
    private static boolean near(int x, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (COLUMNS.contains(ChunkPos.asLong(x + dx, z + dz))) return true;
            }
        }
        return false;
    }

    /** Fell the natural trees the build cut into: trunks reached through natural leaves from
     *  the cut leaves, and natural logs next to the cut logs, are removed whole where
     *  {@link #tree} allows it. */
    private static void fell(ServerLevel level) {
        // Breadth-first search from the cut leaves. Leaves are followed up to 5 steps out, so logs
        // up to 6 steps away are found.
        Map<BlockPos, Integer> steps = new HashMap<>(); // distance from a cut leaf
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        for (BlockPos cut : CUT_LEAVES) { steps.put(cut, 0); open.add(cut); }
        Set<BlockPos> found = new HashSet<>(); // natural trunks, to fell
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            int step = steps.get(at) + 1;
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                // Positions in unloaded chunks are skipped rather than loaded.
                if (steps.containsKey(next) || !here(level, next)) continue;
                BlockState state = level.getBlockState(next);
                if (!SudariaSettlement.natural(state)) continue;
                if (state.is(BlockTags.LOGS)) found.add(next);
                else if (step < REACH && state.hasProperty(LeavesBlock.DISTANCE)) {
                    steps.put(next, step);
                    open.add(next);
                }
            }
        }
        // Natural logs touching a cut log belong to a cut tree too.
        for (BlockPos cut : CUT_LOGS) {
            // The 3×3×3 cube around the cut log. The cut spot itself now holds the build's block
            // and passes only if that block is a natural log.
            for (BlockPos next : BlockPos.betweenClosed(cut.offset(-1, -1, -1), cut.offset(1, 1, 1))) {
                if (here(level, next) && log(level.getBlockState(next))) found.add(next.immutable());
            }
        }
        Set<BlockPos> felled = new HashSet<>();
        Set<BlockPos> seen = new HashSet<>();
        // seen is shared across calls, so each connected blob is walked once. A blob that tree
        // rejects stays seen and is not retried from another of its logs.
        for (BlockPos log : found) if (!seen.contains(log)) felled.addAll(tree(level, log, seen));
        // This is still inside the run, so each felled log joins TAKEN and also seeds the leaf
        // search in settle.
        for (BlockPos log : felled) air(level, log, Block.UPDATE_CLIENTS);
    }

    /** The natural logs connected to {@code first} (diagonals included) within {@link #SPAN}
     *  columns, skipping columns that are built on. Returns nothing if the tree stands on built
     *  ground, touches a persistent leaf, or has more than {@link #MOST_LOGS} logs. */
    private static List<BlockPos> tree(ServerLevel level, BlockPos first, Set<BlockPos> seen) {
        List<BlockPos> logs = new ArrayList<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        // A first log standing on built ground marks the whole blob as kept.
        boolean ours = builtOn(first.getX(), first.getZ());
        seen.add(first);
        open.add(first);
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            logs.add(at);
            for (BlockPos near : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
                // Horizontal bound around the first log: starting at x 100, only logs from 88 to
                // 112 are followed. Height is not bounded.
                if (Math.abs(near.getX() - first.getX()) > SPAN || Math.abs(near.getZ() - first.getZ()) > SPAN
                        || seen.contains(near) || !here(level, near)) continue;
                BlockState state = level.getBlockState(near);
                // A persistent leaf touching the trunk marks a planted tree.
                if (state.hasProperty(LeavesBlock.PERSISTENT)
                        && state.getValue(LeavesBlock.PERSISTENT)
                        && near.distManhattan(at) == 1) ours = true;
                else if (log(state) && !builtOn(near.getX(), near.getZ())) {
                    BlockPos next = near.immutable();
                    seen.add(next);
                    open.add(next);
                }
            }
        }
        // All logs walked stay marked in seen even when the blob is rejected.
        return ours || logs.size() > MOST_LOGS ? List.of() : logs;
    }

    /** A natural log. */
    private static boolean log(BlockState state) {
        return state.is(BlockTags.LOGS) && SudariaSettlement.natural(state);
    }

    /** Column under a house's footprint, or under the castle. */
    private static boolean builtOn(int x, int z) {
        return house(x, z) >= 0 || SettlementPlan.inCastle(x, z, -6);
    }

    /** The id of the house whose footprint holds the column, or -1. */
    static int house(int x, int z) {
        // The first matching house in plan order wins.
        for (SettlementPlan.Piece piece : SettlementPlan.pieces()) {
            boolean house = switch (piece.kind()) {
                case COTTAGE, LONGHOUSE, TWO_FLOORS -> true;
                case WELL, FIELD, LAMP -> false;
            };
            // The footprint is a square: half 3 covers the 7×7 columns around the piece's centre.
            if (house && Math.abs(x - piece.x()) <= piece.half() && Math.abs(z - piece.z()) <= piece.half()) {
                return piece.id();
            }
        }
        return -1;
    }

    /**
     * True only inside build height and when every chunk holding the position or its x/z
     * neighbours is already loaded. Reading any neighbour then never loads a chunk. At x 15 both
     * chunk 0 and chunk 1 are checked.
     */
    static boolean here(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return false;
        for (int cx = (pos.getX() - 1) >> 4; cx <= (pos.getX() + 1) >> 4; cx++) {
            for (int cz = (pos.getZ() - 1) >> 4; cz <= (pos.getZ() + 1) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    /** Natural leaves near the footprint that are no longer within reach of a log become air. */
    private static void settle(ServerLevel level) {
        // Breadth-first search from the footprint through any leaves, natural or placed, up to
        // span steps.
        Map<BlockPos, Integer> fromTaken = new HashMap<>(); // distance to the footprint, ≤ span
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        for (BlockPos taken : TAKEN) { fromTaken.put(taken, 0); open.add(taken); }
        List<BlockPos> leaves = new ArrayList<>();
        Set<BlockPos> region = new HashSet<>(); // every leaf block reached, natural or not
        Set<BlockPos> logs = new HashSet<>();   // the log frontier of that region
        int span = SPAN - 1;
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            int step = fromTaken.get(at);
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (fromTaken.containsKey(next)) continue;
                // An unloaded neighbour of a reached leaf counts as a log, so leaves at the loaded
                // edge are kept. Logs touching only the footprint itself are not frontier.
                if (!here(level, next)) { if (region.contains(at)) logs.add(next); continue; }
                BlockState state = level.getBlockState(next);
                if (state.is(BlockTags.LOGS)) { if (region.contains(at)) logs.add(next.immutable()); continue; }
                if (!state.hasProperty(LeavesBlock.DISTANCE)) continue;
                if (step + 1 > span) continue;
                fromTaken.put(next, step + 1);
                region.add(next);
                open.add(next);
                // Only natural leaves within REACH of the footprint may be removed. Leaves farther
                // out only carry the log flood back in.
                if (step + 1 <= REACH && SudariaSettlement.natural(state)) leaves.add(next);
            }
        }
        if (leaves.isEmpty()) return;
        // A flood through the region seeded at the logs: a leaf outside it has lost its wood.
        Map<BlockPos, Integer> fromLog = new HashMap<>();
        // open is empty after the first search and is reused here.
        for (BlockPos log : logs) { fromLog.put(log, 0); open.add(log); }
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            int step = fromLog.get(at) + 1;
            // A log is step 0, so a leaf reachable through region leaves within 6 steps of a log
            // survives. One 7 steps away is removed.
            if (step > REACH) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (region.contains(next) && !fromLog.containsKey(next)) {
                    fromLog.put(next, step);
                    open.add(next);
                }
            }
        }
        for (BlockPos leaf : leaves) {
            if (!fromLog.containsKey(leaf)) {
                // setBlock is called directly rather than through set, so removed leaves do not
                // join the footprint.
                level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                BuildLight.touched(level, leaf);
            }
        }
    }

}
