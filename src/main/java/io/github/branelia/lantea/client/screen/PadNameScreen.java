/*
 * Shows an edit box filled with the pad's current name, with Done and Cancel buttons beneath it,
 * and keeps the game running while open. Done and Enter both go through keep(), which sends a
 * PadNameC2S for the pad's position and closes; Cancel only closes.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.PadNameC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Names a launch pad. The tidied name is sent to the server on Done or Enter.
 */
public final class PadNameScreen extends Screen {

    private static final int WIDTH = 200;
    private static final int HEIGHT = 20;

    private final BlockPos pad;
    private final String named;
    private EditBox box;

    public PadNameScreen(BlockPos pad, String named) {
        super(Component.translatable("lantea.drone_pad.name_title"));
        this.pad = pad;
        // A null name becomes empty so init always has a string to put in the box.
        this.named = named == null ? "" : named;
    }

    @Override
    protected void init() {
        // Centres the 200-wide box; its top sits 20 pixels above mid-screen, so a height of 240
        // gives top 100.
        int left = (this.width - WIDTH) / 2;
        int top = this.height / 2 - HEIGHT;

        this.box = new EditBox(this.font, left, top, WIDTH, HEIGHT, this.title);
        // The cap is set before the value, so a longer stored name is cut to NAME_MAX.
        this.box.setMaxLength(LaunchPads.NAME_MAX);
        this.box.setValue(this.named);
        this.box.setHint(Component.translatable("lantea.drone_pad.name_hint"));
        this.addRenderableWidget(this.box);
        this.setInitialFocus(this.box);

        // (200 - 4) / 2 gives two 98-wide buttons with a 4-pixel gap, placed 6 pixels under the
        // box.
        int half = (WIDTH - 4) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable("lantea.drone_pad.name_done"),
                button -> keep()).bounds(left, top + HEIGHT + 6, half, HEIGHT).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(left + half + 4, top + HEIGHT + 6, half, HEIGHT).build());
    }

    private void keep() {
        LanteaNetwork.sendToServer(new PadNameC2S(this.pad, LaunchPads.tidyName(this.box.getValue())));
        onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Returning true keeps Enter from reaching the box or the default key handling.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            keep();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets, 14 pixels above the box's top edge.
        graphics.drawCenteredString(this.font, this.title, this.width / 2,
                this.height / 2 - HEIGHT - 14, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
