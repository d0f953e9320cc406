// Part of the stand-in for the game.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Which players see which chunks and entities, and what their clients are sent of them: the chunks within the server's
 * view distance (held loaded around each player), the blocks changed in those, and the entities tracked with their
 * moves, data and riders. Chunks are not written to region files, so none is read back.
 */
public class ChunkMap {
    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    /** The chunks each player's client holds, as sent from here. */
    private final Map<ServerPlayer, LongSet> sentChunks = new HashMap<>();
    /** The blocks changed since the last tick, by chunk. */
    private final Long2ObjectMap<Set<BlockPos>> changedBlocks = new Long2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** How many chunks around each player he holds and sees: the server's view distance. */
    int viewDistance() { return level.getServer().getPlayerList().getViewDistance(); }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> found = new ArrayList<>();
        int view = viewDistance();
        for (ServerPlayer player : level.players()) {
            int distance = player.chunkPosition().getChessboardDistance(pos);
            if (boundaryOnly ? distance == view : distance <= view) found.add(player);
        }
        return found;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }

    protected void addEntity(Entity entity) { entityMap.put(entity.getId(), new TrackedEntity(entity)); }

    /** The entity goes from the clients that see it; a player leaving the level takes nothing of it along. */
    protected void removeEntity(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.getId());
        if (tracked != null) tracked.broadcastRemoved();
        if (entity instanceof ServerPlayer player) {
            sentChunks.remove(player);
            for (TrackedEntity other : entityMap.values()) other.seenBy.remove(player);
        }
    }

    /** Notes a changed block, sent with the next tick to the clients holding its chunk. */
    protected void blockChanged(BlockPos pos) {
        changedBlocks.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), key -> new LinkedHashSet<>()).add(pos.immutable());
    }

    /**
     * Sends the clients their chunks and changed blocks, then each tracked entity looks again at who sees it and tells
     * them (and a player his own client) what changed.
     */
    protected void tick() {
        for (ServerPlayer player : level.players()) if (hasClient(player)) sendChunks(player);
        sendChangedBlocks();
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) {
            tracked.updatePlayers(level.players());
            if (tracked.seenBy.stream().anyMatch(ChunkMap::hasClient) || tracked.entity instanceof ServerPlayer player && hasClient(player))
                tracked.serverEntity.sendChanges();
        }
    }

    static boolean hasClient(ServerPlayer player) {
        return player.connection != null && player.connection.getConnection().isLinked();
    }

    /** The chunks within the view distance that the server holds and the client has not got, and letting go of those past it. */
    private void sendChunks(ServerPlayer player) {
        LongSet sent = sentChunks.computeIfAbsent(player, p -> new LongOpenHashSet());
        ChunkPos at = player.chunkPosition();
        int view = viewDistance();
        for (long key : sent.toLongArray()) {
            ChunkPos pos = new ChunkPos(key);
            if (pos.getChessboardDistance(at) > view) {
                sent.remove(key);
                player.connection.sendToClient(client -> client.handleForgetLevelChunk(pos));
            }
        }
        for (int x = at.x - view; x <= at.x + view; x++) {
            for (int z = at.z - view; z <= at.z + view; z++) {
                if (!level.hasChunk(x, z) || !sent.add(ChunkPos.asLong(x, z))) continue;
                LevelChunk chunk = level.getChunk(x, z);
                LevelChunkSection[] sections = new LevelChunkSection[chunk.getSections().length];
                for (int i = 0; i < sections.length; i++) sections[i] = chunk.getSection(i).copy();
                Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();
                for (BlockEntity blockEntity : chunk.getBlockEntities().values())
                    blockEntities.put(blockEntity.getBlockPos(), blockEntity.getUpdateTag(level.registryAccess()));
                ChunkPos pos = chunk.getPos();
                player.connection.sendToClient(client -> client.handleLevelChunkWithLight(pos, sections, blockEntities));
            }
        }
    }

    /** Each changed block's state, and its block entity's update packet, to the clients holding its chunk. */
    private void sendChangedBlocks() {
        if (changedBlocks.isEmpty()) return;
        Long2ObjectMap<Set<BlockPos>> changed = new Long2ObjectOpenHashMap<>(changedBlocks);
        changedBlocks.clear();
        for (ServerPlayer player : level.players()) {
            LongSet sent = sentChunks.get(player);
            if (sent == null || !hasClient(player)) continue;
            for (Long2ObjectMap.Entry<Set<BlockPos>> chunk : changed.long2ObjectEntrySet()) {
                if (!sent.contains(chunk.getLongKey())) continue;
                for (BlockPos pos : chunk.getValue()) {
                    BlockState state = level.getBlockState(pos);
                    player.connection.sendToClient(client -> client.handleBlockUpdate(pos, state));
                    BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                    Packet<ClientGamePacketListener> update = blockEntity == null ? null : blockEntity.getUpdatePacket();
                    if (update != null) player.connection.sendToClient(update);
                }
            }
        }
    }

    class TrackedEntity {
        final Entity entity;
        final ServerEntity serverEntity;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(level, entity, packet -> {
                for (ServerPlayer player : seenBy) if (hasClient(player)) player.connection.sendToClient(packet);
            });
        }

        /** Pairs the players near enough that may see it, and unpairs those gone out of reach or out of the level. */
        public void updatePlayers(List<ServerPlayer> players) {
            seenBy.removeIf(player -> !players.contains(player));
            for (ServerPlayer player : players) {
                if (player == entity) continue;
                boolean near = player.chunkPosition().getChessboardDistance(entity.chunkPosition()) <= viewDistance() && entity.broadcastToPlayer(player);
                if (near && seenBy.add(player)) {
                    serverEntity.addPairing(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                } else if (!near && seenBy.remove(player)) {
                    serverEntity.removePairing(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
                }
            }
        }

        void broadcastRemoved() {
            for (ServerPlayer player : seenBy) serverEntity.removePairing(player);
            seenBy.clear();
        }
    }
}
