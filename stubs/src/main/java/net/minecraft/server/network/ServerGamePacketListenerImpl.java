// Part of the stand-in for the game.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.util.Set;

/** The server's end of a player's connection. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    protected final Connection connection;
    protected final MinecraftServer server;

    /** Attaches itself to the player as the player's connection. */
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
        player.connection = this;
    }

    public Connection getConnection() { return connection; }
    public int latency() { return 0; }

    public void send(Packet<?> packet) { connection.send(packet); }
    public void send(CustomPacketPayload payload) { PacketDistributor.sendToPlayer(player, payload); }

    public boolean hasChannel(ResourceLocation id) { return connection.isConnected() && NetworkRegistry.hasClientbound(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
    public boolean hasChannel(CustomPacketPayload payload) { return hasChannel(payload.type().id()); }

    public void disconnect(Component reason) { connection.disconnect(reason); }

    public void teleport(double x, double y, double z, float yaw, float pitch) { teleport(x, y, z, yaw, pitch, Set.of()); }

    /** Moves the player; the coordinates and angles named relative are added to the player's own. */
    public void teleport(double x, double y, double z, float yaw, float pitch, Set<RelativeMovement> relative) {
        double tx = relative.contains(RelativeMovement.X) ? player.getX() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? player.getY() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? player.getZ() + z : z;
        float tyaw = relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yaw : yaw;
        float tpitch = relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + pitch : pitch;
        player.absMoveTo(tx, ty, tz, tyaw, tpitch);
    }

    /** A pilot's move of the vehicle it controls. */
    @Override public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle != (Object) player && vehicle.getControllingPassenger() == (Object) player)
            vehicle.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
    }

    @Override public void onDisconnect(Component reason) {}
}
