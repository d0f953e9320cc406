// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.data;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The open connections of a server's stargate network, by connection id. */
public final class StargateNetwork {
    /**
     * Unlike Stargate Journey, whose network is world saved data, the stub keeps one network per
     * server in memory only, and nothing is saved.
     */
    private static final Map<Object, StargateNetwork> NETWORKS = new WeakHashMap<>();

    private final Map<String, StargateConnection> connections = new ConcurrentHashMap<>();

    private StargateNetwork() {
    }

    public static StargateNetwork get(MinecraftServer server) { return of(server); }

    public static StargateNetwork get(Level level) { return of(level.getServer()); }

    private static synchronized StargateNetwork of(Object server) {
        return NETWORKS.computeIfAbsent(server, k -> new StargateNetwork());
    }

    public Map<String, StargateConnection> getConnections() { return connections; }

    public void addConnection(StargateConnection connection) { connections.put(connection.getUUID(), connection); }

    public void removeConnection(String uuid) { connections.remove(uuid); }
}
