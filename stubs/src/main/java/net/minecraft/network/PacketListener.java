// Part of the stand-in for the game.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** The end of a connection that packets are handled by. */
public interface PacketListener {
    PacketFlow flow();

    default void onDisconnect(Component reason) {}

    default boolean isAcceptingMessages() { return true; }
}
