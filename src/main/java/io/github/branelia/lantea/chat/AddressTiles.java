package io.github.branelia.lantea.chat;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * The tooltip form of gate addresses: an optional header and rows of glyph tiles.
 *
 * <p>A row carries its own glyph set.
 */
public record AddressTiles(Optional<Component> header, List<Row> rows) implements TooltipComponent {

    /** One line of tiles: a label and the symbols drawn beside it. */
    public record Row(Component label, GlyphSet glyphs, List<Integer> symbols) {

        /** Compact constructor, validating and normalising. */
        public Row {
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(glyphs, "glyphs");
            // List.copyOf rejects a null list or null symbols, and later changes to the caller's
            // list never reach the row.
            symbols = List.copyOf(symbols);
        }
    }

    /** Compact constructor, validating and normalising. */
    public AddressTiles {
        // The header is an Optional that is never null. Absence is Optional.empty().
        Objects.requireNonNull(header, "header");
        rows = List.copyOf(rows);
    }

    /**
     * One row of unlabelled tiles for a single address, with no header.
     */
    public static AddressTiles of(GateAddress address) {
        // The empty label has zero width, so in the tooltip the tiles start at the left edge with
        // no label gap.
        return new AddressTiles(Optional.empty(), List.of(new Row(Component.empty(),
                address.glyphSet(), address.symbols())));
    }
}
