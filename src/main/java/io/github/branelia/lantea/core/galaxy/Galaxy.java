/*
 * Describes a galaxy by its id, the dimensions it holds and one naming symbol per glyph set. Every
 * code is checked against its glyph set when the record is built, and `code` looks one up.
 */
package io.github.branelia.lantea.core.galaxy;

import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

public record Galaxy(String id, Set<String> dimensions, Map<String, Integer> codes) {

    public Galaxy {
        Objects.requireNonNull(id, "id");
        // Copying makes the record's collections unmodifiable, and `Set.copyOf` and `Map.copyOf`
        // throw on null elements, keys or values.
        dimensions = Set.copyOf(Objects.requireNonNull(dimensions, "dimensions"));
        codes = Map.copyOf(Objects.requireNonNull(codes, "codes"));
        for (var code : codes.entrySet()) {
            var glyphSet = GlyphSet.byId(code.getKey()).orElseThrow(() ->
                    new IllegalArgumentException("galaxy " + id
                            + " has a code for unknown glyph set " + code.getKey()));
            var symbol = code.getValue();
            // A naming symbol must belong to its glyph set and must not be that set's point of
            // origin.
            if (!glyphSet.contains(symbol) || glyphSet.isPointOfOrigin(symbol)) {
                throw new IllegalArgumentException("galaxy " + id
                        + " cannot be named by symbol " + symbol
                        + " of glyph set " + glyphSet.id());
            }
        }
    }

    public OptionalInt code(GlyphSet glyphSet) {
        var symbol = codes.get(glyphSet.id());
        // A missing glyph set gives an empty result instead of failing when a null Integer is
        // unboxed.
        return symbol == null ? OptionalInt.empty() : OptionalInt.of(symbol);
    }
}
