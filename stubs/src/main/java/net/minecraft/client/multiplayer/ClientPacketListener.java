// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, ClientLevel level) {
        this.minecraft = minecraft;
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Minecraft minecraft() {
        return minecraft;
    }
}
