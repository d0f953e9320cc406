// Part of the stand-in for the game.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;
    private Component hint;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) return;
        String typed = filterText(text);
        if (typed.length() > room) typed = typed.substring(0, room);
        String next = new StringBuilder(value).replace(start, end, typed).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + typed.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') out.append(c);
        return out.toString();
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int at = Math.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(at, cursorPos), end = Math.max(at, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
        scrollTo(cursorPos);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
        scrollTo(highlightPos);
    }

    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        int inner = getInnerWidth();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), inner);
        int end = shown.length() + displayPos;
        if (position == displayPos) displayPos -= font.plainSubstrByWidth(value, inner, true).length();
        if (position > end) displayPos += position - end;
        else if (position <= displayPos) displayPos -= displayPos - position;
        displayPos = Math.clamp(displayPos, 0, value.length());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) return false;
        boolean shift = (modifiers & 1) != 0;
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (Screen.isCopy(keyCode)) {
            if (minecraft != null) minecraft.keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable && minecraft != null) insertText(minecraft.keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            if (minecraft != null) minecraft.keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) insertText("");
            return true;
        }
        // Left, right, backspace and delete act one character at a time here even while control is
        // held. The game's edit box moves the cursor, or deletes, by whole words when control is
        // down.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (isEditable) deleteChars(-1);
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (isEditable) deleteChars(1);
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                moveCursor(1, shift);
                return true;
            }
            case InputConstants.KEY_LEFT -> {
                moveCursor(-1, shift);
                return true;
            }
            case 268 -> {
                moveCursorToStart(shift);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = isVisible() && mouseX >= getX() && mouseX < getX() + width && mouseY >= getY() && mouseY < getY() + height;
        if (canLoseFocus) setFocused(inside);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Draws only the visible slice of text, or the hint while empty and unfocused. The game's edit
     * box also draws its bordered background, the blinking cursor, the selection highlight and the
     * suggestion; here the value given to setSuggestion is stored but never drawn.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        int color = isEditable ? textColor : textColorUneditable;
        int left = bordered ? getX() + 4 : getX();
        int top = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) graphics.drawString(font, shown, left, top, color);
        else if (hint != null && !isFocused()) graphics.drawString(font, hint, left, top, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public int getScreenX(int charIndex) {
        return charIndex > value.length() ? getX() : getX() + font.width(value.substring(0, charIndex));
    }
}
