// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.GuiGraphics;

public class AdvancementWidget {
    private final DisplayInfo display;
    private final int x;
    private final int y;

    public AdvancementWidget(DisplayInfo display, int x, int y) {
        this.display = display;
        this.x = x;
        this.y = y;
    }

    public void drawHover(GuiGraphics graphics, int originX, int originY, float alpha, int x, int y) {
    }

    public boolean isMouseOver(int originX, int originY, int mouseX, int mouseY) {
        int left = originX + x, top = originY + y;
        return mouseX >= left && mouseX <= left + 26 && mouseY >= top && mouseY <= top + 26;
    }
}
