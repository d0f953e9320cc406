// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A request of the client's own: to respawn after a death. */
public class ServerboundClientCommandPacket implements Packet<ServerGamePacketListener> {
    private final Action action;

    public ServerboundClientCommandPacket(Action action) { this.action = action; }

    public Action getAction() { return action; }

    @Override public void handle(ServerGamePacketListener listener) { listener.handleClientCommand(this); }

    public enum Action {
        PERFORM_RESPAWN
    }
}
