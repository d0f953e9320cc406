// Part of the stand-in for the game.
package net.minecraft.network.protocol.common.custom;

public class CustomPacketPayload {
    public static class Type {
    }
}
