// Part of the stand-in for the game.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** Which players see which chunks and entities. Chunks are not written to region files, so none is read back. */
public class ChunkMap {
    public static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int distance = player.chunkPosition().getChessboardDistance(pos);
            if (boundaryOnly ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) found.add(player);
        }
        return found;
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }

    protected void addEntity(Entity entity) { entityMap.put(entity.getId(), new TrackedEntity(entity)); }

    protected void removeEntity(Entity entity) { entityMap.remove(entity.getId()); }

    /** Each tracked entity looks again at which players see it. */
    protected void tick() { for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) tracked.updatePlayers(level.players()); }

    class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) { this.entity = entity; }

        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                if (player == entity) continue;
                if (player.chunkPosition().getChessboardDistance(entity.chunkPosition()) <= VIEW_DISTANCE && entity.broadcastToPlayer(player)) {
                    if (seenBy.add(player)) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
                }
                else if (seenBy.remove(player)) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StopTracking(player, entity));
            }
        }
    }
}
