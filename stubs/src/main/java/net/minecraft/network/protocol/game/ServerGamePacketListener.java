// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** The server's handling of game packets from a client. */
public interface ServerGamePacketListener extends PacketListener {
    @Override default PacketFlow flow() { return PacketFlow.SERVERBOUND; }

    void handleMoveVehicle(ServerboundMoveVehiclePacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    /** The client took the place the server put its player at, in the teleport of this id. */
    default void handleAcceptTeleportPacket(int id) {}

    /** The player's command for the sneak key: pressed (true) or let go (false). */
    default void handlePlayerCommand(boolean shiftKeyDown) {}

    /** A command typed in the client's chat, without its slash. */
    default void handleChatCommand(String command) {}

    /** The client closed the screen of the menu with this window id. */
    default void handleContainerClose(int containerId) {}
}
