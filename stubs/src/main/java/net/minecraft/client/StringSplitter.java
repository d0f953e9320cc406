// Part of the stand-in for the game.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (codePoint == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            width += widthProvider.getWidth(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    /**
     * Section-sign formatting codes count as visible characters here, unlike in the game.
     */
    public String plainHeadByWidth(String text, int maxWidth) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += widthProvider.getWidth(codePoint);
            if (width > maxWidth) return text.substring(0, i);
            i += Character.charCount(codePoint);
        }
        return text;
    }

    public String plainTailByWidth(String text, int maxWidth) {
        float width = 0.0F;
        for (int i = text.length(); i > 0; ) {
            int codePoint = text.codePointBefore(i);
            width += widthProvider.getWidth(codePoint);
            if (width > maxWidth) return text.substring(i);
            i -= Character.charCount(codePoint);
        }
        return text;
    }

    /**
     * The style argument is ignored and every line comes back as plain text, so any styling in the
     * input is lost, while the game keeps each span's style.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            float lineWidth = 0.0F;
            for (String word : paragraph.split("(?<= )")) {
                float wordWidth = stringWidth(word);
                if (lineWidth + stringWidth(word.stripTrailing()) > maxWidth && line.length() > 0) {
                    lines.add(FormattedText.of(line.toString().stripTrailing()));
                    line.setLength(0);
                    lineWidth = 0.0F;
                }
                while (stringWidth(word.stripTrailing()) > maxWidth && word.length() > 1) {
                    String head = plainHeadByWidth(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, 1);
                    lines.add(FormattedText.of(head));
                    word = word.substring(head.length());
                    wordWidth = stringWidth(word);
                }
                line.append(word);
                lineWidth += wordWidth;
            }
            lines.add(FormattedText.of(line.toString().stripTrailing()));
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint);
    }
}
