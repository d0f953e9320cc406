// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
    public static class Action {
    }
}
