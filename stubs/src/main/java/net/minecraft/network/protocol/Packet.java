// Part of the stand-in for the game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message from one side to the other, handled by the listener of the receiving side. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);

    default boolean isSkippable() { return false; }
}
