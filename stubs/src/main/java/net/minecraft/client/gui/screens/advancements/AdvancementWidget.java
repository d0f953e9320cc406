// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.advancements;

import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** One advancement in the advancements screen's tab: its frame, 26 wide and high, where its display places it. */
public class AdvancementWidget {
    private final DisplayInfo display;
    private final int x;
    private final int y;
    @Nullable private AdvancementProgress progress;

    public AdvancementWidget(DisplayInfo display) {
        this.display = display;
        this.x = Mth.floor(display.getX() * 28.0F);
        this.y = Mth.floor(display.getY() * 27.0F);
    }

    public void setProgress(@Nullable AdvancementProgress progress) {
        this.progress = progress;
    }

    /** Draws its title, progress and description beside it, where the mouse is over it. Nothing is drawn. */
    public void drawHover(GuiGraphics graphics, int originX, int originY, float alpha, int x, int y) {
    }

    /** Whether the mouse, in the tab's inside, is over its frame; a hidden advancement not done has none. */
    public boolean isMouseOver(int originX, int originY, int mouseX, int mouseY) {
        if (display.isHidden() && (progress == null || !progress.isDone())) return false;
        int left = originX + x, top = originY + y;
        return mouseX >= left && mouseX <= left + 26 && mouseY >= top && mouseY <= top + 26;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
