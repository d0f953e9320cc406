// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** The client's handling of game packets; each does nothing unless a client overrides it. */
public interface ClientGamePacketListener extends PacketListener {
    @Override default PacketFlow flow() { return PacketFlow.CLIENTBOUND; }

    default void handleAddEntity(ClientboundAddEntityPacket packet) {}
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {}
    default void handleGameEvent(ClientboundGameEventPacket packet) {}
    default void handleLightUpdatePacket(ClientboundLightUpdatePacket packet) {}
    default void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {}
    default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {}
    default void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {}
    default void handleSetTime(ClientboundSetTimePacket packet) {}
    default void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {}
}
