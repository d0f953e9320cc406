// Part of the stand-in for the game.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay;
    public int leftHeight = 39;
    public int rightHeight = 39;
    private Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessageString = message;
        overlayMessageTime = 60;
        animateOverlayMessageColor = animateColor;
    }

    public Component getOverlayMessage() {
        return overlayMessageTime > 0 ? overlayMessageString : null;
    }

    public boolean isOverlayMessageAnimated() {
        return animateOverlayMessageColor;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public void tick(boolean paused) {
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (!paused) tickCount++;
    }
}
