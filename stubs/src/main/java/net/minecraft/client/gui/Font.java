// Part of the stand-in for the game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(Font::advance);

    /**
     * Widths come from this fixed per-character table, whereas the game measures glyphs from its
     * loaded font resources, so measured widths and line breaks here need not match the game's.
     */
    public static float advance(int codePoint) {
        return switch (codePoint) {
            case ' ', 'I', '[', ']', 't' -> 4.0F;
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2.0F;
            case 'l', '`' -> 3.0F;
            case '"', '(', ')', '*', '<', '>', 'f', 'k', '{', '}' -> 5.0F;
            case '@', '~' -> 7.0F;
            default -> codePoint < 32 ? 0.0F : 6.0F;
        };
    }

    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int width(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth) : splitter.plainHeadByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(splitter.plainHeadByWidth(text.getString(), maxWidth));
    }

    /**
     * Each line is rebuilt from its plain string with Style.EMPTY, so colours and formatting are
     * dropped, unlike the game's split, which keeps each line's styles; substrByWidth loses style
     * the same way.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY))
            lines.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * splitter.splitLines(text, maxWidth, Style.EMPTY).size();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public boolean isBidirectional() {
        return false;
    }

    /**
     * Nothing is drawn; only the end x the game would return is computed, from this stub's widths
     * plus one for a drop shadow.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + width(text) + (dropShadow ? 1 : 0));
    }

    public int drawInBatch(FormattedText text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(plain(text), x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
