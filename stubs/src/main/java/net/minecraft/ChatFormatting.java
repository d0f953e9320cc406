// Part of the stand-in for the game.
package net.minecraft;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;
import javax.annotation.Nullable;

public enum ChatFormatting implements StringRepresentable {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    @Nullable private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) { this.code = code; this.color = color; }

    public char getChar() { return code; }
    public boolean isFormat() { return color == null && this != RESET; }
    public boolean isColor() { return color != null; }
    @Nullable public Integer getColor() { return color; }
    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    @Override public String toString() { return "" + PREFIX_CODE + code; }

    @Nullable public static ChatFormatting getByName(@Nullable String name) {
        if (name == null) return null;
        // Only letter case is ignored here, so "darkred" gives null. The game strips every
        // non-letter from both names, so "darkred" and "dark_red" both give DARK_RED.
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(Locale.ROOT))) return f;
        return null;
    }

    @Nullable public static ChatFormatting getByCode(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) if (f.code == c) return f;
        return null;
    }

    @Nullable public static String stripFormatting(@Nullable String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }
}
