package io.github.branelia.lantea.client;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Gate glyphs drawn as tiles: each glyph with its two-digit number beneath it.
 *
 * <p>A tile's cell is as wide as the wider of glyph and number, and both are centred in that cell,
 * so the number sits under its glyph.
 */
public final class GlyphTiles {
    private GlyphTiles() {}

    private static final int GAP = 3;
    private static final int NUMBER_Y = 10;
    /** Total height of one tile. */
    public static final int HEIGHT = 18;

    /**
     * Alpha byte 0x66 is about 40% opacity.
     */
    private static final int FADED_ALPHA = 0x66000000;

    private static Component glyph(GlyphSet glyphs, int symbol) {
        return AddressComponents.glyphs(glyphs, List.of(symbol));
    }

    private static String number(int symbol) {
        // Numbers are padded to two digits, e.g. 7 becomes "07". Wider numbers are not cut.
        return String.format(Locale.ROOT, "%02d", symbol);
    }

    private static int cell(Font font, GlyphSet glyphs, int symbol) {
        return Math.max(font.width(glyph(glyphs, symbol)), font.width(number(symbol)));
    }

    /** Width of a row of tiles. */
    public static int width(Font font, GlyphSet glyphs, List<Integer> symbols) {
        int width = 0;
        for (int symbol : symbols) {
            width += cell(font, glyphs, symbol) + GAP;
        }
        // Drops the trailing GAP. E.g. cells 8 and 12 give 8+3+12 = 23. An empty list gives 0
        // rather than -3.
        return symbols.isEmpty() ? 0 : width - GAP;
    }

    public static void draw(
            GuiGraphics graphics,
            Font font,
            GlyphSet glyphs,
            List<Integer> symbols,
            int x,
            int y,
            int glyphColour,
            int numberColour,
            boolean shadow) {
        // With this overload no tile is faded.
        draw(graphics, font, glyphs, symbols, x, y, glyphColour, numberColour, shadow, index -> false);
    }

    /**
     * Tiles whose index {@code faded} accepts are drawn translucent and without shadow; the layout is
     * the same either way.
     */
    public static void draw(
            GuiGraphics graphics,
            Font font,
            GlyphSet glyphs,
            List<Integer> symbols,
            int x,
            int y,
            int glyphColour,
            int numberColour,
            boolean shadow,
            IntPredicate faded) {
        for (int i = 0; i < symbols.size(); i++) {
            int symbol = symbols.get(i);
            int cell = cell(font, glyphs, symbol);
            Component glyph = glyph(glyphs, symbol);
            String number = number(symbol);
            boolean fade = faded.test(i);
            graphics.drawString(
                    font,
                    glyph,
                    x + (cell - font.width(glyph) + 1) / 2,
                    y,
                    fade ? faded(glyphColour) : glyphColour,
                    shadow && !fade);
            graphics.drawString(
                    font,
                    number,
                    x + (cell - font.width(number) + 1) / 2,
                    y + NUMBER_Y,
                    fade ? faded(numberColour) : numberColour,
                    shadow && !fade);
            x += cell + GAP;
        }
    }

    private static int faded(int colour) {
        // Keeps the RGB and replaces any alpha with FADED_ALPHA.
        return colour & 0xFFFFFF | FADED_ALPHA;
    }
}
