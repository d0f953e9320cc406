// Part of the stand-in for the game.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;

public class BossHealthOverlay {
    private final Minecraft minecraft;
    private boolean worldFog;

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Returns the flag set by setCreateWorldFog, whereas the game derives it from its active boss
     * bars.
     */
    public boolean shouldCreateWorldFog() {
        return worldFog;
    }

    public void setCreateWorldFog(boolean worldFog) {
        this.worldFog = worldFog;
    }

    public void reset() {
        worldFog = false;
    }
}
