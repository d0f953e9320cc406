/*
 * Edits a dematerializer's buffer from a snapshot the server sent: a cycle button picks the mode,
 * one checkbox per entry sets its selection, and a Done button closes the screen. Each widget
 * change sends its own client-to-server packet carrying the block position, so nothing is batched
 * or confirmed here. The snapshot itself is never updated while the screen is open; the widgets
 * keep their own state.
 */
package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.dematerializer.DematerializerNetwork;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Remote editor for a dematerializer's buffer: sets the mode and which
 * entries are selected. Every change is sent to the server.
 */
public class RemoteScreen extends Screen {

    private static final int WIDTH = 200;
    private static final int ROW = 22;
    private static final int HEIGHT = 20;

    private final DematerializerNetwork.BufferS2C buffer;

    public RemoteScreen(DematerializerNetwork.BufferS2C buffer) {
        super(Component.translatable("lantea.dematerializer.screen"));
        this.buffer = buffer;
    }

    /**
     * Layout origin sits 121 above the vertical centre but never below 52, leaving room for the
     * title and count drawn above it; a height of 240 gives -1, so 52 is used, while 480 gives
     * 119.
     */
    private int top() {
        return Math.max(52, this.height / 2 - 121);
    }

    @Override
    protected void init() {
        int x = (this.width - WIDTH) / 2;
        int y = top();

        addRenderableWidget(CycleButton.builder((Mode mode) -> Component.translatable(
                        "lantea.dematerializer.mode." + mode.name().toLowerCase(Locale.ROOT)))
                .withValues(Mode.values())
                .withInitialValue(buffer.mode())
                .create(x, y, WIDTH, HEIGHT, Component.translatable("lantea.dematerializer.mode"),
                        (button, mode) -> DematerializerNetwork.sendToServer(
                                new DematerializerNetwork.ModeC2S(buffer.pos(), mode))));
        y += ROW + 8;

        for (int i = 0; i < buffer.entries().size(); i++) {
            DematerializerNetwork.Entry entry = buffer.entries().get(i);
            // A final copy of i is needed for the lambda; it is sent as the entry's position in
            // the list, so it only matches if the server keeps the same order.
            int index = i;
            // Away entries show the name inside a translated message instead of on its own.
            Component text = entry.away()
                    ? Component.translatable("lantea.dematerializer.player_away", entry.name())
                    : Component.literal(entry.name());
            addRenderableWidget(Checkbox.builder(text, this.font)
                    .pos(x, y).selected(entry.selected())
                    .onValueChange((box, selected) -> DematerializerNetwork.sendToServer(
                            new DematerializerNetwork.SelectC2S(buffer.pos(), index, selected)))
                    .build());
            y += ROW;
        }

        // Done sits at a fixed offset whatever the entry count; the eighth checkbox row starts at
        // top+184 (30 + 7 × 22).
        y = top() + 220;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(x, y, WIDTH, HEIGHT).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        int top = top();
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top - 28, 0xB8F07A);
        // The count is shown against a fixed 8.
        graphics.drawCenteredString(this.font,
                Component.translatable("lantea.dematerializer.count",
                        buffer.entries().size(), 8),
                this.width / 2, top - 14, 0x8FA889);
        // The empty notice lands at top+36, near where the first checkbox row (top+30) would be.
        if (buffer.entries().isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("lantea.dematerializer.empty"),
                    this.width / 2, top + 22 + 14, 0x8FA889);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
