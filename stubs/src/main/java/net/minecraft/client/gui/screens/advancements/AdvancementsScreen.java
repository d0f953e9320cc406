// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The player's advancements as his client has them, a tab for each tree: the selected tab's advancements with a
 * display laid out where their displays place them, centred in the window's inside, the hover of the one under the mouse
 * drawn each frame. The tabs sit along the window's top; a click on one selects it.
 */
public class AdvancementsScreen extends Screen {
    private static final int WINDOW_WIDTH = 252;
    private static final int WINDOW_HEIGHT = 140;
    private static final int WINDOW_INSIDE_X = 9;
    private static final int WINDOW_INSIDE_Y = 18;
    public static final int WINDOW_INSIDE_WIDTH = 234;
    public static final int WINDOW_INSIDE_HEIGHT = 113;
    private static final int TAB_WIDTH = 28;
    private static final int TAB_HEIGHT = 32;
    private final ClientAdvancements advancements;
    private final List<AdvancementHolder> tabs = new ArrayList<>();
    @Nullable private AdvancementHolder selectedTab;
    private final Map<AdvancementHolder, AdvancementWidget> widgets = new LinkedHashMap<>();
    private double scrollX;
    private double scrollY;

    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
    }

    /** A tab for each tree with a display at its root; the first is selected. */
    @Override
    protected void init() {
        tabs.clear();
        for (AdvancementHolder advancement : advancements.getAdvancements())
            if (advancement.value().isRoot() && advancement.value().display().isPresent()) tabs.add(advancement);
        select(tabs.isEmpty() ? null : tabs.get(0));
    }

    /** Selects the tab, laying out a widget for each of its advancements with a display, and centres them. */
    private void select(@Nullable AdvancementHolder tab) {
        selectedTab = tab;
        widgets.clear();
        if (tab == null) return;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (AdvancementHolder advancement : advancements.getAdvancements()) {
            if (advancement.value().display().isEmpty() || !rootOf(advancement).equals(tab)) continue;
            AdvancementWidget widget = new AdvancementWidget(advancement.value().display().get());
            widget.setProgress(advancements.getProgress(advancement));
            widgets.put(advancement, widget);
            minX = Math.min(minX, widget.getX());
            maxX = Math.max(maxX, widget.getX() + 28);
            minY = Math.min(minY, widget.getY());
            maxY = Math.max(maxY, widget.getY() + 27);
        }
        scrollX = WINDOW_INSIDE_WIDTH / 2 - (maxX + minX) / 2;
        scrollY = WINDOW_INSIDE_HEIGHT / 2 - (maxY + minY) / 2;
    }

    private AdvancementHolder rootOf(AdvancementHolder advancement) {
        AdvancementHolder root = advancement;
        for (Optional<ResourceLocation> parent = root.value().parent(); parent.isPresent() && advancements.get(parent.get()) != null;
             parent = root.value().parent()) root = advancements.get(parent.get());
        return root;
    }

    @Nullable
    public AdvancementWidget getAdvancementWidget(AdvancementHolder advancement) {
        return widgets.get(advancement);
    }

    /** Draws the window, then the hover of the selected tab's widget under the mouse, when the mouse is in its inside. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (width - WINDOW_WIDTH) / 2, top = (height - WINDOW_HEIGHT) / 2;
        int x = mouseX - left - WINDOW_INSIDE_X, y = mouseY - top - WINDOW_INSIDE_Y;
        if (x <= 0 || x >= WINDOW_INSIDE_WIDTH || y <= 0 || y >= WINDOW_INSIDE_HEIGHT) return;
        int originX = Mth.floor(scrollX), originY = Mth.floor(scrollY);
        for (AdvancementWidget widget : widgets.values()) {
            if (widget.isMouseOver(originX, originY, x, y)) {
                widget.drawHover(graphics, originX, originY, 1.0F, left, top);
                break;
            }
        }
    }

    /** A left click on a tab above the window selects it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int left = (width - WINDOW_WIDTH) / 2, top = (height - WINDOW_HEIGHT) / 2;
            for (int i = 0; i < tabs.size(); i++) {
                int x = left + (TAB_WIDTH + 4) * i, y = top - TAB_HEIGHT + 4;
                if (mouseX > x && mouseX < x + TAB_WIDTH && mouseY > y && mouseY < y + TAB_HEIGHT) {
                    select(tabs.get(i));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** The advancements key closes it again. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (minecraft.options.keyAdvancements.matches(keyCode, scanCode)) {
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
