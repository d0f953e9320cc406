// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z;
    private final float xRot, yRot;
    private final Vec3 movement;
    private final int data;

    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity) { this(entity, serverEntity, 0); }

    /**
     * This stub ignores serverEntity and reads the entity's current position, rotations and
     * motion, while the game takes them from serverEntity, as last sent to clients.
     */
    public ClientboundAddEntityPacket(Entity entity, ServerEntity serverEntity, int data) {
        this.id = entity.getId(); this.uuid = entity.getUUID(); this.type = entity.getType();
        this.x = entity.getX(); this.y = entity.getY(); this.z = entity.getZ();
        this.xRot = entity.getXRot(); this.yRot = entity.getYRot();
        this.movement = entity.getDeltaMovement(); this.data = data;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vec3 getMovement() { return movement; }
    public int getData() { return data; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleAddEntity(this); }
}
