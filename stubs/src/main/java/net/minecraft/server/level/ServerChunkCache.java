// Part of the stand-in for the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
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

/** The server level's chunks, its generator and the tickets that keep chunks loaded. */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    @Nullable
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    private final ThreadedLevelLightEngine lightEngine;
    private final List<Ticket<?>> tickets = new ArrayList<>();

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

    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return level.getChunk(x, z, status, create); }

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
        for (ServerPlayer player : level.players()) if (player.chunkPosition().getChessboardDistance(pos) <= ChunkMap.VIEW_DISTANCE) return true;
        return false;
    }

    /** Drops the tickets whose time is up, and updates who tracks which entity. */
    public void tick() {
        long now = level.getGameTime();
        tickets.removeIf(ticket -> ticket.timedOut(now));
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
