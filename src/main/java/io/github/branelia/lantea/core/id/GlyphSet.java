/*
 * Describes a glyph set by id, symbol count and origin symbol; the two fixed sets are found by id,
 * and GateAddress checks each symbol through contains and isPointOfOrigin.
 */
package io.github.branelia.lantea.core.id;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Describes one stargate glyph set: its id, how many symbols it holds and which symbol is
 * the point of origin, which cannot address a gate.
 */
public record GlyphSet(String id, int size, int pointOfOrigin) {

    /**
     * Both sets make symbol 0 the point of origin, so addresses use 1 to 38 and 1 to 35.
     */
    public static final GlyphSet MILKY_WAY = new GlyphSet("mw", 39, 0);
    public static final GlyphSet PEGASUS = new GlyphSet("pg", 36, 0);

    public static final List<GlyphSet> ALL = List.of(MILKY_WAY, PEGASUS);

    private static final Map<String, GlyphSet> BY_ID = Map.of(
        MILKY_WAY.id(), MILKY_WAY,
        PEGASUS.id(), PEGASUS
    );

    public GlyphSet {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("glyph set id must not be blank");
        }
        // Size 7 is the least accepted: without the point of origin it leaves exactly six symbols
        // for six distinct ones.
        if (size <= GateAddress.IN_GALAXY) {
            throw new IllegalArgumentException(
                "glyph set " + id + " must hold more than " + GateAddress.IN_GALAXY
                    + " symbols, got " + size
            );
        }
        if (pointOfOrigin < 0 || pointOfOrigin >= size) {
            throw new IllegalArgumentException(
                "point of origin " + pointOfOrigin + " is outside glyph set " + id
            );
        }
    }

    /**
     * Lookup is exact and case-sensitive, so "MW" gives empty.
     */
    public static Optional<GlyphSet> byId(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    public boolean contains(int symbol) {
        return symbol >= 0 && symbol < size;
    }

    public boolean isPointOfOrigin(int symbol) {
        return symbol == pointOfOrigin;
    }

    /**
     * Leaves out the point of origin: 39 for the Milky Way set gives 38.
     */
    public int addressableSize() {
        return size - 1;
    }
}
