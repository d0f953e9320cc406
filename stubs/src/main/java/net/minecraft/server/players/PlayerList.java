// Part of the stand-in for the game.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

/** The players on the server; packets broadcast to them go to each connected one's listener. */
public class PlayerList {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** How many chunks around him each player keeps loaded and is sent: the server's view distance. */
    public int getViewDistance() { return viewDistance; }

    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }

    /** Gives the player a game packet listener on the connection, logs its client in to its level, then places it. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        player.connection.sendLevel(true);
        placeNewPlayer(player);
        LOGGER.info("{}[local] logged in with entity id {} at ({}, {}, {}) in {}", player.getGameProfile().getName(), player.getId(),
                player.getX(), player.getY(), player.getZ(), player.level().dimension().location());
    }

    /** Adds the player to the list, the clients' lists and to its level, then posts the logged-in event. */
    public void placeNewPlayer(ServerPlayer player) {
        if (player.connection == null)
            new net.minecraft.server.network.ServerGamePacketListenerImpl(server, new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND), player);
        // The others' clients learn of him, and his of everyone on the server, himself included.
        broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(players));
        player.serverLevel().addNewPlayer(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, player));
        EventHooks.firePlayerLoggedIn(player);
    }

    /** Posts the logged-out event, then takes the player out of its level and the list, and off the clients' lists. */
    public void remove(ServerPlayer player) {
        EventHooks.firePlayerLoggedOut(player);
        player.serverLevel().removePlayerImmediately(player, net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
    }

    /**
     * A player comes back from death: a new player takes its place, on its connection and with its id, at the world
     * spawn, keeping what restoreFrom keeps; then the loader's respawn event.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, reason);
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), player.getGameProfile());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        fresh.setId(player.getId());
        server.overworld().addFreshEntity(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        if (fresh.connection != null) fresh.connection.sendLevel(false);
        EventHooks.firePlayerRespawnEvent(fresh, keepAllPlayerData);
        return fresh;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) { return playersByUUID.get(uuid); }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The player's advancement progress, kept by UUID for the server's lifetime. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), uuid -> new PlayerAdvancements(player));
    }

    public int getPlayerCount() { return players.size(); }

    /** After the data is read again: each player's advancements are read against the new ones, then the data pack sync is posted for all. */
    public void reloadResources() {
        for (PlayerAdvancements playerAdvancements : advancements.values()) playerAdvancements.reload(server.getAdvancements());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, null));
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) if (player.connection != null && player.level().dimension() == dimension) player.connection.send(packet);
    }

    /** Sends the packet to the players in the level within the radius of the place, but the one excepted. */
    public void broadcast(@Nullable Player except, double x, double y, double z, double radius, ResourceKey<Level> dimension, Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player == except || player.connection == null || player.level().dimension() != dimension) continue;
            if (player.distanceToSqr(x, y, z) < radius * radius) player.connection.send(packet);
        }
    }
}
