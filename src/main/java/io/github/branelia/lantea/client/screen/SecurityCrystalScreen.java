/*
 * Shows the names allowed by the security crystal in the player's hand and turns each add or
 * remove into a packet to the server; the screen does not edit the stack itself. init takes a
 * snapshot of the allowed list into shown, fits as many rows as the window allows, and builds one
 * remove button per visible row plus a name box and an add button. Each tick compares the held
 * crystal's list with that snapshot and rebuilds the widgets when they differ, so server results
 * appear without a local copy. The screen closes once the hand no longer holds a security crystal,
 * and the typed name is kept in draft so rebuilds do not lose it.
 */
package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdSecurity;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.SecurityCrystalC2S;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The Security Crystal editor: lists the names allowed by the crystal the player is holding
 * and sends every edit to the server through {@link SecurityCrystalC2S}, so the change is
 * made on the crystal itself rather than on a copy the GUI owns.
 */
public class SecurityCrystalScreen extends Screen {

    private static final int WIDTH = 220;
    /**
     * Pixel height above the first name row, holding the title and the member count.
     */
    private static final int HEADER = 26;
    private static final int ROW = 14;
    private static final int FOOTER = 32;
    private static final int BUTTON_WIDTH = 52;

    private final InteractionHand hand;
    /**
     * Snapshot of the allowed list taken in init; render, the remove indices and tick's change
     * check all refer to it.
     */
    private List<DhdSecurity.Member> shown = List.of();
    private int left;
    private int top;
    /**
     * Number of visible rows, never more than shown.size(); it can be fewer on a short window, and
     * members past it are counted in the header but not drawn.
     */
    private int rows;

    /**
     * Text of the name box, held outside the widget because rebuildWidgets creates a new EditBox.
     */
    private String draft = "";
    @Nullable private EditBox nameBox;

    public SecurityCrystalScreen(InteractionHand hand) {
        super(Component.translatable("item.lantea.dhd_security_crystal"));
        this.hand = hand;
    }

    private ItemStack crystal() {
        Minecraft client = Minecraft.getInstance();
        // With no player there is no hand to read, so the empty stack stands in and security()
        // falls back to the empty list.
        return client.player == null ? ItemStack.EMPTY : client.player.getItemInHand(hand);
    }

    private DhdSecurity security() {
        ItemStack stack = crystal();
        // Anything other than a security crystal reads as DhdSecurity.empty(), so callers never
        // need their own type check.
        return DhdCrystalItem.is(stack, DhdCrystal.SECURITY)
                ? DhdCrystalItem.security(stack)
                : DhdSecurity.empty();
    }

    private int panelHeight() {
        // One row is always reserved, so an empty list still has room for its message: with rows 0
        // the panel is 26 + 14 + 32 = 72 pixels.
        return HEADER + Math.max(1, rows) * ROW + FOOTER;
    }

    @Override
    protected void init() {
        shown = security().allowed();
        // Example: height 240 gives (240 - 26 - 32 - 16) / 14 = 11 rows; 5 members show 5 rows, 20
        // members show only the first 11.
        rows = Math.min(shown.size(), Math.max(1, (height - HEADER - FOOTER - 16) / ROW));

        left = (width - WIDTH) / 2;
        // Clamped to 4 so a panel taller than the window starts near the top edge instead of above
        // it.
        top = Math.max(4, (height - panelHeight()) / 2);

        for (int i = 0; i < rows; i++) {
            // Copied into a local so the lambda captures this row's index; it names the position
            // in shown at init time, and the server receives it together with the hand flag.
            int index = i;
            addRenderableWidget(Button.builder(Component.translatable("lantea.security_crystal.remove"),
                            button -> send(SecurityCrystalC2S.remove(offhand(), index)))
                    .bounds(left + WIDTH - BUTTON_WIDTH - 8, top + HEADER + i * ROW, BUTTON_WIDTH, 12)
                    .build());
        }

        int footerY = top + HEADER + Math.max(1, rows) * ROW + 8;
        nameBox = new EditBox(font, left + 8, footerY, WIDTH - BUTTON_WIDTH - 24, 18,
                Component.translatable("lantea.security_crystal.name_hint"));
        nameBox.setMaxLength(16);
        nameBox.setValue(draft);
        nameBox.setResponder(value -> draft = value);
        addRenderableWidget(nameBox);
        // Focusing the box lets the player type a name straight away.
        setFocused(nameBox);

        addRenderableWidget(Button.builder(Component.translatable("lantea.security_crystal.add"), button -> add())
                .bounds(left + WIDTH - BUTTON_WIDTH - 8, footerY, BUTTON_WIDTH, 18)
                .build());
    }

    /** Sends the typed name to be added and clears the box; blank input is ignored. */
    private void add() {
        String typed = draft.trim();
        if (typed.isEmpty()) {
            return;
        }
        send(SecurityCrystalC2S.add(offhand(), typed));
        // Both the field and the box are cleared so a rebuild does not restore the name just sent.
        draft = "";
        if (nameBox != null) {
            nameBox.setValue("");
        }
        // The crystal has not been rebuilt yet; the next tick picks up the change.
    }

    @Override
    public void tick() {
        // Closes the screen when the crystal has been dropped, swapped or changed into another
        // kind.
        if (!DhdCrystalItem.is(crystal(), DhdCrystal.SECURITY)) {
            onClose();
            return;
        }
        // The crystal changes on the server, not under the player's clicks: an add that was
        // refused leaves it where it was, and an edit made elsewhere should still show.
        if (!security().allowed().equals(shown)) {
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Either Enter key adds the typed name, and returning true stops the key from reaching the
        // default handling.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            add();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background, panel and text are drawn here before the widgets instead of through
        // super.render, so the buttons sit on top of the panel.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(left, top, left + WIDTH, top + panelHeight(), 0xE8141619);
        graphics.renderOutline(left, top, WIDTH, panelHeight(), 0xFF6B5AA8);

        graphics.drawString(font, title, left + 8, top + 8, 0xFFC9B8FF, false);
        Component count = Component.translatable("lantea.crystal.security.count",
                shown.size(), DhdSecurity.CAPACITY);
        // Right-aligned: x is the panel's right edge less 8 pixels less the text width.
        graphics.drawString(font, count, left + WIDTH - 8 - font.width(count), top + 8, 0xFF8F86A8, false);

        if (shown.isEmpty()) {
            graphics.drawString(font, Component.translatable("lantea.security_crystal.empty"),
                    left + 10, top + HEADER + 3, 0xFF8F86A8, false);
        }
        // Only the first rows names are drawn, matching the remove buttons built in init.
        for (int i = 0; i < rows; i++) {
            graphics.drawString(font, shown.get(i).name(), left + 10, top + HEADER + i * ROW + 3,
                    0xFFE6E0F5, false);
        }

        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Tells the server which hand holds the crystal being edited.
     */
    private boolean offhand() {
        return hand == InteractionHand.OFF_HAND;
    }

    private static void send(SecurityCrystalC2S message) {
        LanteaNetwork.sendToServer(message);
    }
}
