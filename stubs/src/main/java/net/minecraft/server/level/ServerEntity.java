// Part of the stand-in for the game.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * What the clients that see an entity are told of it: the entity when they start seeing it, then its moves, its motion,
 * its changed data and its riders, and its removal.
 */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final Consumer<Packet<ClientGamePacketListener>> broadcast;
    private double lastX, lastY, lastZ;
    private float lastYRot, lastXRot;
    private Vec3 lastMotion;
    private List<Entity> lastPassengers;
    private int tickCount;

    public ServerEntity(ServerLevel level, Entity entity) { this(level, entity, packet -> {}); }

    public ServerEntity(ServerLevel level, Entity entity, Consumer<Packet<ClientGamePacketListener>> broadcast) {
        this.level = level;
        this.entity = entity;
        this.broadcast = broadcast;
        rememberPlace();
        lastMotion = entity.getDeltaMovement();
        lastPassengers = entity.getPassengers();
    }

    public ServerLevel level() { return level; }

    public Entity entity() { return entity; }

    /** A player starts seeing the entity: its client gets it, its data set since it was made, and who rides what. */
    public void addPairing(ServerPlayer player) {
        if (ChunkMap.hasClient(player)) {
            int id = entity.getId();
            player.connection.sendToClient(entity.getAddEntityPacket(this));
            List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
            if (!data.isEmpty()) player.connection.sendToClient(client -> client.handleSetEntityData(id, data));
            if (entity.isVehicle()) player.connection.sendToClient(passengers(entity));
            if (entity.isPassenger()) player.connection.sendToClient(passengers(entity.getVehicle()));
        }
        entity.startSeenByPlayer(player);
    }

    /** A player stops seeing the entity: its client lets it go. */
    public void removePairing(ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        int[] ids = {entity.getId()};
        if (ChunkMap.hasClient(player)) player.connection.sendToClient(client -> client.handleRemoveEntities(ids));
    }

    /**
     * Once a tick: new riders, then (every update interval, riders excepted) a move, the motion, then a motion the server gave
     * it and the data set since, these two to a player's own client too.
     */
    public void sendChanges() {
        List<Entity> passengers = entity.getPassengers();
        if (!passengers.equals(lastPassengers)) {
            lastPassengers = passengers;
            broadcast.accept(passengers(entity));
        }
        if (tickCount++ % Math.max(1, entity.getType().updateInterval()) == 0 || entity.hasImpulse) {
            if (!entity.isPassenger() && (entity.getX() != lastX || entity.getY() != lastY || entity.getZ() != lastZ
                    || entity.getYRot() != lastYRot || entity.getXRot() != lastXRot)) {
                rememberPlace();
                broadcast.accept(new ClientboundTeleportEntityPacket(entity));
            }
            if ((entity.getType().trackDeltas() || entity.hasImpulse) && !entity.getDeltaMovement().equals(lastMotion)) {
                lastMotion = entity.getDeltaMovement();
                broadcast.accept(new ClientboundSetEntityMotionPacket(entity));
            }
        }
        if (entity.hurtMarked) {
            entity.hurtMarked = false;
            broadcastAndSend(new ClientboundSetEntityMotionPacket(entity));
        }
        List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().packDirty();
        int id = entity.getId();
        if (!data.isEmpty()) broadcastAndSend(client -> client.handleSetEntityData(id, data));
        entity.hasImpulse = false;
    }

    /** To the clients that see the entity, and to its own client when it is a player. */
    private void broadcastAndSend(Packet<ClientGamePacketListener> packet) {
        broadcast.accept(packet);
        if (entity instanceof ServerPlayer player && ChunkMap.hasClient(player)) player.connection.sendToClient(packet);
    }

    private void rememberPlace() {
        lastX = entity.getX();
        lastY = entity.getY();
        lastZ = entity.getZ();
        lastYRot = entity.getYRot();
        lastXRot = entity.getXRot();
    }

    private static Packet<ClientGamePacketListener> passengers(Entity vehicle) {
        int id = vehicle.getId();
        int[] riders = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
        return client -> client.handleSetEntityPassengersPacket(id, riders);
    }
}
