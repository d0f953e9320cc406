// Part of the stand-in for the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The server level's chunks, its generator and the tickets that keep chunks loaded. A chunk is generated the first time
 * the level needs it, in the game's order: the structures that start in each chunk (decided once per chunk and kept),
 * its biomes, the references to the starts of chunks nearby whose pieces reach into it, its terrain and surface, then
 * its decoration. Chunks nearby that generation reads or writes are laid out as far as that asks, and finished when the
 * level needs them in turn.
 */
public class ServerChunkCache extends ChunkSource {
    /** How many chunks away a structure's start may lie and still reach into a chunk. */
    private static final int STRUCTURE_REACH = 8;
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    @Nullable
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final ThreadedLevelLightEngine lightEngine;
    private final List<Ticket<?>> tickets = new ArrayList<>();
    private final Map<Long, Map<Structure, StructureStart>> starts = new HashMap<>();
    private final Map<Long, LevelChunk> protoChunks = new HashMap<>();
    private final Set<Long> laidOut = new HashSet<>();
    private final Set<Long> finishing = new HashSet<>();

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = generator == null
                ? new ChunkGeneratorStructureState(randomState, null, level.getSeed())
                : level.registryAccess().lookup(Registries.STRUCTURE_SET)
                        .map(sets -> generator.createState(sets, randomState, level.getSeed()))
                        .orElseGet(() -> new ChunkGeneratorStructureState(randomState, generator.getBiomeSource(), level.getSeed()));
        this.lightEngine = new ThreadedLevelLightEngine(level);
        this.chunkMap = new ChunkMap(level);
    }

    @Override
    public ServerLevel getLevel() { return level; }

    @Nullable
    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }

    @Override
    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    /** The chunk at least at the status: the level's full chunk, else one laid out as far as the status asks. */
    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        if (status.isOrAfter(ChunkStatus.FULL) || level.hasChunk(x, z) || generator == null) return level.getChunk(x, z, status, create);
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = protoChunks.get(key);
        if (chunk == null) {
            if (!create) return null;
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunk.setAllStarts(startsAt(chunk.getPos()));
            chunk.fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler());
            protoChunks.put(key, chunk);
        }
        if (status.isOrAfter(ChunkStatus.NOISE) && laidOut.add(key)) {
            generator.fillFromNoise(Blender.empty(), randomState, level.structureManager(), chunk).join();
            generator.buildSurface(new WorldGenRegion(level, chunk), level.structureManager(), randomState, chunk);
        }
        return chunk;
    }

    /** Makes the chunk the level first asks for: laid out, given its structure references, then decorated. */
    public LevelChunk generate(ChunkPos pos) {
        if (generator == null) return new LevelChunk(level, pos);
        long key = pos.toLong();
        // Asked for again while it is being finished (a write through the level itself): it joins as it is.
        if (finishing.contains(key)) return protoChunks.get(key);
        LevelChunk chunk = (LevelChunk) getChunk(pos.x, pos.z, ChunkStatus.CARVERS, true);
        finishing.add(key);
        try {
            for (int dx = -STRUCTURE_REACH; dx <= STRUCTURE_REACH; dx++) {
                for (int dz = -STRUCTURE_REACH; dz <= STRUCTURE_REACH; dz++) {
                    ChunkPos near = new ChunkPos(pos.x + dx, pos.z + dz);
                    startsAt(near).forEach((structure, start) -> {
                        if (start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX(), pos.getMaxBlockZ())) {
                            chunk.addReferenceForStructure(structure, near.toLong());
                        }
                    });
                }
            }
            generator.applyBiomeDecoration(new WorldGenRegion(level, chunk), chunk, level.structureManager());
        } finally {
            finishing.remove(key);
            protoChunks.remove(key);
            laidOut.remove(key);
        }
        return chunk;
    }

    /** The structures that start in the chunk: decided the first time they are asked for, then kept. */
    private Map<Structure, StructureStart> startsAt(ChunkPos pos) {
        Map<Structure, StructureStart> known = starts.get(pos.toLong());
        if (known != null) return known;
        LevelChunk holder = new LevelChunk(level, pos);
        generator.createStructures(level.registryAccess(), generatorState, level.structureManager(), holder);
        Map<Structure, StructureStart> found = holder.getAllStarts().isEmpty() ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(holder.getAllStarts()));
        starts.put(pos.toLong(), found);
        return found;
    }

    @Nullable
    @Override
    public LevelChunk getChunkNow(int x, int z) { return (LevelChunk) level.getChunk(x, z, ChunkStatus.FULL, false); }

    @Override
    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }

    @Override
    public int getLoadedChunksCount() {
        int count = 0;
        for (LevelChunk ignored : level.loadedChunks()) count++;
        return count;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        for (Ticket<?> ticket : tickets) if (ticket.sameAs(type, pos, radius, key)) return;
        tickets.add(new Ticket<>(type, pos, radius, key, level.getGameTime()));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.removeIf(ticket -> ticket.sameAs(type, pos, radius, key));
    }

    /** The tickets held now, oldest first. */
    public List<Ticket<?>> getTickets() { return List.copyOf(tickets); }

    /** Whether a ticket or a player within the view distance keeps the chunk's entities ticking. */
    public boolean isEntityTickingChunk(ChunkPos pos) {
        for (Ticket<?> ticket : tickets) if (ticket.covers(pos)) return true;
        for (ServerPlayer player : level.players()) if (player.chunkPosition().getChessboardDistance(pos) <= chunkMap.viewDistance()) return true;
        return false;
    }

    /**
     * Drops the tickets whose time is up, loads the chunks the others keep and those within the view distance of each
     * player (as his ticket does in the game), and updates who tracks which entity. Chunks no longer kept stay held.
     */
    public void tick() {
        long now = level.getGameTime();
        tickets.removeIf(ticket -> ticket.timedOut(now));
        for (Ticket<?> ticket : List.copyOf(tickets)) {
            for (int x = ticket.chunk().x - ticket.radius(); x <= ticket.chunk().x + ticket.radius(); x++) {
                for (int z = ticket.chunk().z - ticket.radius(); z <= ticket.chunk().z + ticket.radius(); z++) level.getChunk(x, z);
            }
        }
        int view = chunkMap.viewDistance();
        for (ServerPlayer player : List.copyOf(level.players())) {
            ChunkPos at = player.chunkPosition();
            for (int x = at.x - view; x <= at.x + view; x++) {
                for (int z = at.z - view; z <= at.z + view; z++) level.getChunk(x, z);
            }
        }
        chunkMap.tick();
    }

    /** Sends the packet to the players that see the entity; no packets leave the process. */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : chunkMap.getPlayers(entity.chunkPosition(), false)) {
            if (player != entity && player.connection != null) player.connection.send(packet);
        }
    }

    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }

    /** Chunks follow players by the view distance alone, so there is nothing to move. */
    public void move(ServerPlayer player) {}

    /** The change goes to the clients holding the block's chunk with the next tick. */
    public void blockChanged(net.minecraft.core.BlockPos pos) { chunkMap.blockChanged(pos); }

    public void save(boolean flush) {}
}
