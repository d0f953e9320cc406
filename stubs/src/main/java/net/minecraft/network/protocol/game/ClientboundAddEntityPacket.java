// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
