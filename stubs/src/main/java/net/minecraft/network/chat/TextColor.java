// Part of the stand-in for the game.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import javax.annotation.Nullable;

public final class TextColor {
    private final int value;
    @Nullable private final String name;

    private TextColor(int value, @Nullable String name) { this.value = value & 0xFFFFFF; this.name = name; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    @Nullable public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    /**
     * Gives null for bad input, unlike the game, which returns a DataResult; out-of-range hex is
     * masked, not rejected (#1000000 gives 0).
     */
    @Nullable public static TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try { return fromRgb(Integer.parseInt(text.substring(1), 16)); } catch (NumberFormatException e) { return null; }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value && java.util.Objects.equals(name, t.name); }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
