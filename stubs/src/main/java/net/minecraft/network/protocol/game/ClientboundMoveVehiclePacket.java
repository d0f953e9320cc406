// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundMoveVehiclePacket implements Packet<ClientGamePacketListener> {
    private final double x, y, z;
    private final float yRot, xRot;

    public ClientboundMoveVehiclePacket(Entity vehicle) {
        this.x = vehicle.getX(); this.y = vehicle.getY(); this.z = vehicle.getZ();
        this.yRot = vehicle.getYRot(); this.xRot = vehicle.getXRot();
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleMoveVehicle(this); }
}
