// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/** Forces chunks loaded on behalf of block owners, as region tickets on the level's chunk cache. */
public final class TicketController {
    private final ResourceLocation id;
    @Nullable
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, Set<Long>>> forced = new HashMap<>();

    public TicketController(ResourceLocation id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) { this(id, null); }

    public ResourceLocation id() { return id; }

    @Nullable
    public LoadingValidationCallback callback() { return callback; }

    /** Adds or removes the owner's ticket on the chunk; false when nothing changed. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        Map<BlockPos, Set<Long>> owners = forced.computeIfAbsent(level, key -> new HashMap<>());
        Set<Long> chunks = owners.computeIfAbsent(owner.immutable(), key -> new HashSet<>());
        if (add) {
            if (!chunks.add(pos.toLong())) return false;
            level.getChunkSource().addRegionTicket(TicketType.FORCED, pos, 2, pos);
        } else {
            if (!chunks.remove(pos.toLong())) return false;
            level.getChunkSource().removeRegionTicket(TicketType.FORCED, pos, 2, pos);
            if (chunks.isEmpty()) owners.remove(owner);
        }
        return true;
    }

    /** The chunks each owner forces in the level. */
    public Map<BlockPos, Set<Long>> forcedChunks(ServerLevel level) { return forced.getOrDefault(level, Map.of()); }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }
}
