// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The tickets a controller had when its level loaded: per owner, the chunks forced (first) and forced ticking (second). */
public class TicketHelper {
    private final TicketController controller;
    private final ServerLevel level;

    public TicketHelper(TicketController controller, ServerLevel level) {
        this.controller = controller;
        this.level = level;
    }

    public Map<BlockPos, Pair<LongSet, LongSet>> getBlockTickets() {
        Map<BlockPos, Pair<LongSet, LongSet>> tickets = new HashMap<>();
        controller.forcedChunks(level).forEach((owner, chunks) -> tickets.put(owner, Pair.of(new LongOpenHashSet(chunks), new LongOpenHashSet())));
        return tickets;
    }

    public void removeAllTickets(BlockPos owner) {
        Set<Long> chunks = controller.forcedChunks(level).get(owner);
        if (chunks == null) return;
        for (long chunk : Set.copyOf(chunks)) {
            controller.forceChunk(level, owner, net.minecraft.world.level.ChunkPos.getX(chunk), net.minecraft.world.level.ChunkPos.getZ(chunk), false, false);
        }
    }
}
