// Part of the stand-in for the game.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
