package io.github.branelia.lantea.client;

import io.github.branelia.lantea.chat.AddressTiles;
import io.github.branelia.lantea.core.id.DialHint;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;

/**
 * Draws the tooltip form of gate addresses: an optional header, one labelled row of glyph tiles
 * per address, and dialling help when a row has seven symbols.
 */
public final class AddressTilesTooltip implements ClientTooltipComponent {

    /** The colour a tile is drawn in. */
    private static final int GLYPH_COLOUR = 0x8ADCE8;
    /** The colour of a tile's numeric caption, the header and the help lines. */
    private static final int NUMBER_COLOUR = 0xAAAAAA;
    /** The colour of a row's label. */
    private static final int LABEL_COLOUR = 0xFFFFFF;

    /** Vertical space the header takes. */
    private static final int HEADER_HEIGHT = 10;
    /** Vertical space one tile row takes. */
    private static final int ROW_HEIGHT = 21;
    /** Vertical space one line of the trailing help takes. */
    private static final int HELP_HEIGHT = 10;
    /** A label's distance from the tiles in its row. */
    private static final int LABEL_GAP = 6;

    private final AddressTiles tiles;
    private final List<Component> help;

    public AddressTilesTooltip(AddressTiles tiles) {
        this.tiles = tiles;
        // Built once from the shift state at construction. Pressing shift later does not change
        // this tooltip instance.
        this.help = help(tiles);
    }

    /**
     * The dialling help for the first seven-symbol row: without shift, a hint to hold shift; with
     * shift, how to dial it from this galaxy and from another, naming the point of origin.
     */
    private static List<Component> help(AddressTiles tiles) {
        AddressTiles.Row seven = null;
        for (AddressTiles.Row row : tiles.rows()) {
            // Only the first row with exactly seven symbols gets help. Later seven-symbol rows do
            // not.
            if (row.symbols().size() == 7) {
                seven = row;
                break;
            }
        }
        if (seven == null) {
            return List.of();
        }
        if (!Screen.hasShiftDown()) {
            return List.of(Component.translatable("lantea.address.shift_help"));
        }
        // Padded to two digits like the plain spelling, so 3 shows as "03".
        String origin = String.format(Locale.ROOT, "%02d", seven.glyphs().pointOfOrigin());
        return List.of(
                Component.translatable("lantea.address.help_own_galaxy", origin),
                Component.translatable("lantea.address.help_other_galaxy", origin));
    }

    @Override
    public int getHeight() {
        // Must equal the total that renderImage advances y by: header, then rows, then help lines.
        return (tiles.header().isPresent() ? HEADER_HEIGHT : 0)
                + tiles.rows().size() * ROW_HEIGHT
                + help.size() * HELP_HEIGHT;
    }

    @Override
    public int getWidth(Font font) {
        // The widest of the header, each help line, and each row's tiles after the shared label
        // column.
        int width = tiles.header().map(font::width).orElse(0);
        for (Component line : help) {
            width = Math.max(width, font.width(line));
        }
        int labels = labelWidth(font);
        for (AddressTiles.Row row : tiles.rows()) {
            width = Math.max(width, labels + GlyphTiles.width(font, row.glyphs(), row.symbols()));
        }
        return width;
    }

    /** The width every row's tiles start after, so the rows line up whatever their labels. */
    private int labelWidth(Font font) {
        int widest = 0;
        for (AddressTiles.Row row : tiles.rows()) {
            widest = Math.max(widest, font.width(row.label()));
        }
        // With no labels there is no gap, so unlabelled rows start right at x.
        return widest == 0 ? 0 : widest + LABEL_GAP;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        if (tiles.header().isPresent()) {
            graphics.drawString(font, tiles.header().get(), x, y, NUMBER_COLOUR, true);
            y += HEADER_HEIGHT;
        }
        int labels = labelWidth(font);
        for (AddressTiles.Row row : tiles.rows()) {
            // The label sits a little down, level with the tiles.
            if (labels > 0) {
                graphics.drawString(font, row.label(), x, y + 5,
                        LABEL_COLOUR, true);
            }
            // The dial hint tells the tiles which symbols are left off when dialling from here.
            DialHint dial = DialHint.of(row.symbols(), GalaxyHere.code(row.glyphs()));
            GlyphTiles.draw(graphics, font, row.glyphs(), row.symbols(), x + labels, y,
                    GLYPH_COLOUR, NUMBER_COLOUR, true, dial::leftOff);
            y += ROW_HEIGHT;
        }
        for (Component line : help) {
            graphics.drawString(font, line, x, y, NUMBER_COLOUR, true);
            y += HELP_HEIGHT;
        }
    }

}
