// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's packet, this stub has no network codec.
 */
public class ServerboundMoveVehiclePacket implements Packet<ServerGamePacketListener> {
    private final double x, y, z;
    private final float yRot, xRot;

    public ServerboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot) { this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot; }

    public ServerboundMoveVehiclePacket(Entity vehicle) { this(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    @Override public void handle(ServerGamePacketListener listener) { listener.handleMoveVehicle(this); }
}
