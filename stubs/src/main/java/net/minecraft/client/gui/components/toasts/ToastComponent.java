// Part of the stand-in for the game.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;

public class ToastComponent {
    private final Minecraft minecraft;
    private int shown;

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void clear() {
        shown = 0;
    }
}
