// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps chunks of a level loaded on behalf of owners (a block position or an entity UUID), as forced region
 * tickets on the level's chunk cache. A controller must be registered on RegisterTicketControllersEvent before
 * it can force chunks.
 */
public final class TicketController {
    private static final Map<ResourceLocation, TicketController> CONTROLLERS = new ConcurrentHashMap<>();
    private static final int TICKET_RADIUS = 2;

    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<Object, TicketSet>> tickets = new WeakHashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public ResourceLocation id() { return id; }

    public LoadingValidationCallback callback() { return callback; }

    static void register(TicketController controller) {
        if (CONTROLLERS.putIfAbsent(controller.id, controller) != null) throw new IllegalArgumentException("Duplicate ticket controller " + controller.id);
    }

    public static Map<ResourceLocation, TicketController> getControllers() { return Map.copyOf(CONTROLLERS); }

    /** Whether any registered controller keeps that chunk of the level loaded. */
    public static boolean isChunkForced(ServerLevel level, int chunkX, int chunkZ) {
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        for (TicketController controller : CONTROLLERS.values()) {
            synchronized (controller) {
                for (TicketSet set : controller.tickets.getOrDefault(level, Map.of()).values()) {
                    if (set.nonTicking().contains(chunk) || set.ticking().contains(chunk)) return true;
                }
            }
        }
        return false;
    }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.immutable(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.getUUID(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add, ticking);
    }

    /** Adds or removes the owner's ticket; true when that changed what the owner holds. */
    private boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (CONTROLLERS.get(id) != this) throw new IllegalStateException("Ticket controller " + id + " was not registered");
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        boolean changed;
        synchronized (this) {
            Map<Object, TicketSet> owners = tickets.computeIfAbsent(level, l -> new HashMap<>());
            if (add) {
                TicketSet set = owners.computeIfAbsent(owner, o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
                changed = (ticking ? set.ticking() : set.nonTicking()).add(pos.toLong());
            } else {
                TicketSet set = owners.get(owner);
                changed = set != null && (ticking ? set.ticking() : set.nonTicking()).remove(pos.toLong());
                if (set != null && set.ticking().isEmpty() && set.nonTicking().isEmpty()) owners.remove(owner);
            }
        }
        if (changed) {
            updateTicket(level, pos);
            ForcedChunkManager.record(level, this, owner, ownersIn(level).get(owner));
        }
        return changed;
    }

    /** Takes back the tickets saved with the level (when it loads) and keeps their chunks loaded. */
    void reinstate(ServerLevel level, Map<Object, TicketSet> saved) {
        synchronized (this) {
            Map<Object, TicketSet> owners = tickets.computeIfAbsent(level, l -> new HashMap<>());
            saved.forEach((owner, set) -> owners.put(owner, new TicketSet(new LongOpenHashSet(set.nonTicking()), new LongOpenHashSet(set.ticking()))));
        }
        saved.values().forEach(set -> {
            set.nonTicking().forEach((long chunk) -> updateTicket(level, new ChunkPos(chunk)));
            set.ticking().forEach((long chunk) -> updateTicket(level, new ChunkPos(chunk)));
        });
    }

    /** Puts the chunk's forced ticket on the level's chunk cache while any owner holds it, and takes it off after. */
    private static void updateTicket(ServerLevel level, ChunkPos pos) {
        if (isChunkForced(level, pos.x, pos.z)) {
            level.getChunkSource().addRegionTicket(TicketType.FORCED, pos, TICKET_RADIUS, pos);
        } else {
            level.getChunkSource().removeRegionTicket(TicketType.FORCED, pos, TICKET_RADIUS, pos);
        }
    }

    /** The chunks each block owner forces in the level (ticking or not). */
    public synchronized Map<BlockPos, Set<Long>> forcedChunks(ServerLevel level) {
        Map<BlockPos, Set<Long>> forced = new HashMap<>();
        tickets.getOrDefault(level, Map.of()).forEach((owner, set) -> {
            if (owner instanceof BlockPos pos) {
                Set<Long> chunks = new HashSet<>(set.nonTicking());
                chunks.addAll(set.ticking());
                forced.put(pos, chunks);
            }
        });
        return forced;
    }

    /** Runs the validation callback over the tickets held in the level. */
    public void validateTickets(ServerLevel level) {
        if (callback != null) callback.validateTickets(level, new TicketHelper(this, level));
    }

    synchronized Map<Object, TicketSet> ownersIn(ServerLevel level) { return new HashMap<>(tickets.getOrDefault(level, Map.of())); }

    void removeAll(ServerLevel level, Object owner) {
        TicketSet set;
        synchronized (this) {
            Map<Object, TicketSet> owners = tickets.get(level);
            set = owners == null ? null : owners.remove(owner);
        }
        if (set == null) return;
        ForcedChunkManager.record(level, this, owner, null);
        for (long chunk : set.nonTicking()) updateTicket(level, new ChunkPos(chunk));
        for (long chunk : set.ticking()) updateTicket(level, new ChunkPos(chunk));
    }

    void remove(ServerLevel level, Object owner, long chunk, boolean ticking) {
        ChunkPos pos = new ChunkPos(chunk);
        force(level, owner, pos.x, pos.z, false, ticking);
    }
}
