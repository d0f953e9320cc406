package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.AddressCardC2S;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * The panel of an address card: one row per saved address with copy, rename
 * and remove buttons, and a paste button that adds an address from the
 * clipboard. Changes are sent to the server; the screen rereads the card every
 * tick and rebuilds when its list changes.
 */
public class AddressCardScreen extends Screen {
    /** Panel art, at two texels per panel pixel. */
    private static final ResourceLocation PANEL = Objects.requireNonNull(
            ResourceLocation.tryBuild("lantea", "textures/gui/address_card/panel.png"));
    /**
     * {@code panel.png} holds the full-size panel at this many texels per pixel:
     * the header and rows are cut from its top, the footer from its last rows.
     */
    private static final int PANEL_TEXELS_PER_PIXEL = 2;

    /**
     * The art is twice this wide in texels, so 320 panel pixels read 640 texels across.
     */
    private static final int PANEL_WIDTH = 320;
    /** The panel's row layout: a header, one row per entry, a footer. */
    private static final int ROW_HEIGHT = 22;
    /** The header band, in panel pixels. */
    private static final int HEADER = 30;
    /**
     * The paste button sits 8 pixels into this band. The footer art is always cut from the bottom
     * of the full-size panel.
     */
    private static final int FOOTER = 34;
    /** The panel for a full card: header, one row per slot, footer. */
    private static final int FULL_PANEL_HEIGHT = HEADER + AddressNotes.CAPACITY * ROW_HEIGHT + FOOTER;
    /**
     * Three 40-pixel buttons with two 3-pixel gaps take 126 pixels at the right of each row.
     */
    private static final int BUTTON_WIDTH = 40;
    private static final int BUTTON_GAP = 3;
    /** The widest a row's label is drawn. */
    private static final int LABEL_WIDTH = 80;
    /** Ink for the glyph run of an address. */
    public static final int GLYPH_COLOUR = 0x1F3A7A;
    /** Label ink. */
    private static final int INK = 0x3B2A1A;
    /** Ink for unnamed entries and secondary text. */
    private static final int FADED_INK = 0x7A6A55;

    /** The hand holding the card. */
    private final InteractionHand hand;
    /** The list being drawn, frozen while a rename is in progress. */
    private List<AddressNotes.Entry> shown = List.of();
    private int panelX;
    private int panelY;
    /** Drawn height of the panel for the entries at the last {@link #init}. */
    private int panelHeight;
    /** The slot being renamed, or {@code -1}. */
    private int renaming = -1;
    /**
     * Non-null only while a row is being renamed. It is reset at every init.
     */
    @Nullable
    private EditBox nameBox;
    @Nullable
    private Component notice;
    /**
     * In Util.getMillis() time. The notice is drawn only until then.
     */
    private long noticeUntil;

    public AddressCardScreen(InteractionHand hand) {
        super(Component.translatable("item.lantea.address_card"));
        this.hand = hand;
    }

    /**
     * With no player this is empty, so the next tick closes the panel.
     */
    private ItemStack card() {
        var client = Minecraft.getInstance();
        return client.player == null ? ItemStack.EMPTY : client.player.getItemInHand(hand);
    }

    private AddressNotes notes() {
        var card = card();
        return card.getItem() instanceof AddressCardItem
                ? AddressCardItem.notes(card)
                : AddressNotes.empty();
    }

    @Override
    protected void init() {
        // Row indices given to the server refer to this snapshot, not to the card's live list.
        shown = notes().entries();
        // Header, one row per entry, footer. An empty card draws one hint row
        // where the first entry will sit, so its panel has room.
        panelHeight = HEADER + Math.max(1, shown.size()) * ROW_HEIGHT + FOOTER;
        panelX = (width - PANEL_WIDTH) / 2;
        // Keeps at least 4 pixels above the panel. A panel taller than the screen runs off the
        // bottom instead.
        panelY = Math.max(4, (height - panelHeight) / 2);

        for (int i = 0; i < shown.size(); i++) {
            final int index = i;
            // A 20-pixel button in a 22-pixel row leaves one pixel above and below.
            int rowY = rowY(i) + 1;
            int actions = buttonsLeft();
            addRenderableWidget(new CardButton(actions, rowY, BUTTON_WIDTH,
                    Component.translatable("lantea.address_card.copy"), button -> copy(index)));
            addRenderableWidget(new CardButton(actions + BUTTON_WIDTH + BUTTON_GAP, rowY, BUTTON_WIDTH,
                    Component.translatable("lantea.address_card.rename"), button -> startRename(index)));
            addRenderableWidget(new CardButton(actions + 2 * (BUTTON_WIDTH + BUTTON_GAP), rowY, BUTTON_WIDTH,
                    Component.translatable("lantea.address_card.remove"), button -> remove(index)));
        }

        // The footer's paste button.
        var paste = new CardButton(panelX + 100, panelY + panelHeight - FOOTER + 8, 120,
                Component.translatable("lantea.address_card.paste"), button -> paste());
        addRenderableWidget(paste);

        nameBox = null;
        // A rename index past the end of a shrunken list is dropped, and no box is made.
        if (renaming >= 0 && renaming < shown.size()) {
            // Over the row's label, the same width the label is drawn at.
            nameBox = new CardNameBox(font, panelX + 10, rowY(renaming) + 1, LABEL_WIDTH,
                    Component.translatable("lantea.address_card.rename"));
            nameBox.setValue(shown.get(renaming).label());
            addRenderableWidget(nameBox);
            setFocused(nameBox);
        } else {
            renaming = -1;
        }
    }

    /** The row's top edge, below the header. */
    private int rowY(int index) {
        return panelY + HEADER + index * ROW_HEIGHT;
    }

    /** Where the row's three buttons start, right-aligned in the panel. */
    private int buttonsLeft() {
        // 320 - 8 - 3 × 40 - 2 × 3 = 186, so the buttons start 186 pixels into the panel.
        return panelX + PANEL_WIDTH - 8 - 3 * BUTTON_WIDTH - 2 * BUTTON_GAP;
    }

    @Override
    public void tick() {
        // The card left the hand: close the panel.
        if (!(card().getItem() instanceof AddressCardItem)) {
            onClose();
            return;
        }
        // The list may have changed while the panel was open.
        // Never rebuild mid-rename: that would throw away a typed name.
        if (renaming < 0 && !notes().entries().equals(shown)) {
            // This reruns init, which takes a fresh snapshot of the list and drops any
            // out-of-range rename.
            rebuildWidgets();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        RenderSystem.enableBlend();
        // The top of the art down to this panel's footer, then the art's own footer.
        int texelsWide = PANEL_WIDTH * PANEL_TEXELS_PER_PIXEL;
        // The full panel is 30 + 10 × 22 + 34 = 284 pixels, so the texture is 640 × 568 texels.
        int texelsHigh = FULL_PANEL_HEIGHT * PANEL_TEXELS_PER_PIXEL;
        int footerTop = panelHeight - FOOTER;
        // For 3 entries the panel is 30 + 66 + 34 = 130 high. The top 96 pixels are cut from
        // texels 0 to 192, and the footer from texel row 500, 68 texels high.
        graphics.blit(PANEL, panelX, panelY, PANEL_WIDTH, footerTop,
                0, 0, texelsWide, footerTop * PANEL_TEXELS_PER_PIXEL, texelsWide, texelsHigh);
        graphics.blit(PANEL, panelX, panelY + footerTop, PANEL_WIDTH, FOOTER,
                0, (FULL_PANEL_HEIGHT - FOOTER) * PANEL_TEXELS_PER_PIXEL, texelsWide,
                FOOTER * PANEL_TEXELS_PER_PIXEL, texelsWide, texelsHigh);

        graphics.drawString(font, title, panelX + 10, panelY + 9, INK, false);
        Component count = Component.translatable(
                "lantea.address_card.count", shown.size(), AddressNotes.CAPACITY);
        graphics.drawString(font, count,
                panelX + PANEL_WIDTH - 10 - font.width(count), panelY + 9, FADED_INK, false);

        if (shown.isEmpty()) {
            Component hint = Component.translatable("lantea.address_card.hint");
            // This is centred on the screen, which is also the panel's centre because the panel is
            // centred.
            graphics.drawString(font, hint, (width - font.width(hint)) / 2, rowY(0) + 7,
                    FADED_INK, false);
        }

        for (int i = 0; i < shown.size(); i++) {
            var entry = shown.get(i);
            int rowY = rowY(i);
            // Every other row takes a faint stripe.
            if (i % 2 == 0) {
                graphics.fill(panelX + 6, rowY, panelX + PANEL_WIDTH - 6, rowY + ROW_HEIGHT, 0x14603C1E);
            }
            if (i != renaming) {
                Component label = entry.label().isEmpty()
                        ? Component.translatable("lantea.address_card.unnamed")
                                .withStyle(ChatFormatting.DARK_GRAY)
                        : Component.literal(entry.label());
                // getString() drops the DARK_GRAY style, so the ink comes from the colour argument
                // alone. Labels are cut to 80 pixels.
                graphics.drawString(font, font.plainSubstrByWidth(label.getString(), LABEL_WIDTH),
                        panelX + 10, rowY + 7,
                        entry.label().isEmpty() ? FADED_INK : INK, false);
            }
            // The glyph run, right-aligned against the row's buttons.
            Component glyphs = AddressComponents.glyphs(entry.address());
            // The run ends 6 pixels left of the copy button.
            graphics.drawString(font, glyphs,
                    buttonsLeft() - 6 - font.width(glyphs), rowY + 7, GLYPH_COLOUR, false);
        }

        // A short notice below the panel.
        if (notice != null && Util.getMillis() < noticeUntil) {
            graphics.drawCenteredString(font, notice, width / 2, panelY + panelHeight + 6, 0xFF9F6B);
        }

        // Buttons and name box last, so they draw above the panel art.
        for (Renderable renderable : renderables) {
            // Widgets are drawn here rather than through super.render, so they land on top of the
            // panel art.
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While renaming, Enter commits, Escape cancels, and other keys go to the focused box. So
        // Ctrl+V pastes into the name rather than adding an address.
        if (nameBox != null) {
            if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
                if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                    // Cancels the rename, not the screen.
                    renaming = -1;
                    rebuildWidgets();
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            finishRename();
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            paste();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void paste() {
        if (minecraft == null) {
            return;
        }
        // An empty result means the clipboard held no address AddressCodec could find.
        Optional<GateAddress> found = AddressCodec.find(minecraft.keyboardHandler.getClipboard());
        // This reads the live card, not the snapshot, so a change since the last rebuild still
        // counts.
        AddressNotes notes = notes();
        if (found.isEmpty()) {
            say("lantea.address_card.invalid");
        } else if (notes.contains(found.get())) {
            say("lantea.address_card.duplicate");
        } else if (notes.size() >= AddressNotes.CAPACITY) {
            say("lantea.address_card.full");
        } else {
            // The notice shows before the server acts. The new row appears when a later tick sees
            // the changed list.
            send(AddressCardC2S.add(offhand(), found.get()));
            say("lantea.address_card.added");
        }
    }

    private void copy(int index) {
        // The index is bounds-checked against the snapshot the buttons were built from.
        if (minecraft != null && index < shown.size()) {
            minecraft.keyboardHandler.setClipboard(AddressCodec.format(shown.get(index).address()));
            say("lantea.address_card.copied");
        }
    }

    private void remove(int index) {
        // The index is into the snapshot. Rows are rebuilt once the card's list changes.
        // An open rename is settled first, while its index still holds: dropped with its own row,
        // else sent, so the list is no longer frozen once the removal lands.
        if (index == renaming) {
            renaming = -1;
            rebuildWidgets();
        } else if (renaming >= 0) {
            finishRename();
        }
        send(AddressCardC2S.remove(offhand(), index));
    }

    private void startRename(int index) {
        // The rebuild runs init, which places the name box over this row.
        renaming = index;
        rebuildWidgets();
    }

    private void finishRename() {
        if (nameBox != null && renaming >= 0) {
            // The typed name is sent as is, up to the box's 32-character limit.
            send(AddressCardC2S.rename(offhand(), renaming, nameBox.getValue()));
        }
        renaming = -1;
        rebuildWidgets();
    }

    /**
     * The server is told which hand holds the card.
     */
    private boolean offhand() {
        return hand == InteractionHand.OFF_HAND;
    }

    private void say(String key) {
        notice = Component.translatable(key);
        // The notice lasts 2.5 seconds.
        noticeUntil = Util.getMillis() + 2500L;
    }

    private static void send(AddressCardC2S message) {
        LanteaNetwork.sendToServer(message);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** A card button: a translucent tinted ground with an ink outline that darkens on hover. */
    static final class CardButton extends Button {
        CardButton(int x, int y, int width, Component label, Button.OnPress onPress) {
            // Buttons are always 20 pixels high, fitting the 22-pixel row.
            super(x, y, width, 20, label, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hot = isHoveredOrFocused();
            int ink = hot ? 0xFF1E140C : 0xFF5A4630;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, hot ? 0x26603C1E : 0x10603C1E);
            graphics.renderOutline(getX(), getY(), width, height, ink);
            var font = Minecraft.getInstance().font;
            graphics.drawString(font, getMessage(),
                    getX() + (width - font.width(getMessage())) / 2, getY() + 6, ink, false);
        }
    }

    /**
     * The row's name entry, drawn over the label it replaces without the
     * vanilla border. It reads {@code displayPos} and {@code highlightPos} by
     * reflection to draw the text, selection and caret itself; if either field
     * cannot be found it falls back to the vanilla drawing.
     */
    static final class CardNameBox extends EditBox {
        private static final Logger LOGGER = LogUtils.getLogger();
        private static final int HEIGHT = 20;
        /** How far the drawn box reaches past the widget on each side. */
        private static final int PAD = 4;
        /** The text's top inset inside the widget. */
        private static final int TEXT_TOP = 6;

        /** Outline and caret ink. */
        private static final int INK_LINE = 0xFF1E140C;

        /** {@code EditBox.displayPos}, the first character shown. */
        @Nullable
        private static final Field DISPLAY_POS = field("displayPos");
        /** {@code EditBox.highlightPos}, the far end of the selected range. */
        @Nullable
        private static final Field HIGHLIGHT_POS = field("highlightPos");

        private final Font font;

        CardNameBox(Font font, int x, int y, int width, Component message) {
            super(font, x, y, width, HEIGHT, message);
            this.font = font;
            setBordered(false);
            // The caret check in renderWidget uses the same 32.
            setMaxLength(AddressNotes.MAX_LABEL_LENGTH);
            setTextColor(0xFF3B2A1A);
        }

        @Nullable
        private static Field field(String name) {
            try {
                // These are looked up once per class load. A null result switches renderWidget to
                // vanilla drawing for every box.
                return ObfuscationReflectionHelper.findField(EditBox.class, name);
            } catch (RuntimeException failure) {
                // Without the field the box still works, it just keeps the vanilla drawing.
                LOGGER.warn("Lantea could not read the text field's {}; the card's name box falls back to vanilla drawing",
                        name, failure);
                return null;
            }
        }

        private static int read(Field field, EditBox box) {
            try {
                return field.getInt(box);
            } catch (IllegalAccessException failure) {
                // On failure the value reads as 0, the start of the text.
                return 0;
            }
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (!isVisible()) {
                return;
            }
            // The drawn box reaches PAD pixels past the widget on both sides, so the text keeps a
            // margin.
            graphics.fill(getX() - PAD, getY(), getX() + width + PAD, getY() + height, 0x26603C1E);
            graphics.renderOutline(getX() - PAD, getY(), width + 2 * PAD, height, INK_LINE);

            int textY = getY() + TEXT_TOP;
            if (DISPLAY_POS == null || HIGHLIGHT_POS == null) {
                // Vanilla drawing, moved down to the text line.
                graphics.pose().pushPose();
                // Unbordered vanilla drawing puts the text at the widget's top. The shift lines it
                // up with the custom drawing.
                graphics.pose().translate(0, TEXT_TOP, 0);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
                graphics.pose().popPose();
                return;
            }

            String value = getValue();
            // Clamped so a stale position past the end of the text cannot break substring.
            int from = Mth.clamp(read(DISPLAY_POS, this), 0, value.length());
            String visible = font.plainSubstrByWidth(value.substring(from), getInnerWidth());
            // This is relative to the visible slice. It goes negative or past the slice end when
            // the caret is scrolled out of view.
            int cursor = getCursorPosition() - from;
            // Clamped into the slice, so a selection running off either end is drawn to the slice
            // edge.
            int highlight = Mth.clamp(read(HIGHLIGHT_POS, this) - from, 0, visible.length());
            // A caret outside the visible slice is not drawn.
            boolean cursorVisible = cursor >= 0 && cursor <= visible.length();

            // The selection, under the text.
            if (cursorVisible && highlight != cursor) {
                // With visible "abc", cursor 3 and highlight 1, the fill runs from width("a") to
                // width("abc").
                int start = getX() + font.width(visible.substring(0, Math.min(cursor, highlight)));
                int end = getX() + font.width(visible.substring(0, Math.max(cursor, highlight)));
                graphics.fill(start, textY - 1, end, textY + font.lineHeight, 0x55603C1E);
            }
            graphics.drawString(font, visible, getX(), textY, INK, false);

            // The caret, on the vanilla blink.
            if (cursorVisible && isFocused() && Util.getMillis() / 300L % 2L == 0L) {
                int x = getX() + font.width(visible.substring(0, cursor));
                // This matches the vanilla caret. Once the 32-character limit is reached, a bar is
                // drawn instead.
                if (getCursorPosition() >= value.length() && value.length() < AddressNotes.MAX_LABEL_LENGTH) {
                    // At the end with room left: an underscore.
                    graphics.drawString(font, "_", x, textY, INK, false);
                } else {
                    graphics.fill(x, textY - 1, x + 1, textY + font.lineHeight, INK_LINE);
                }
            }
        }
    }
}
