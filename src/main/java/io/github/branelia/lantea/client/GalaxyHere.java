package io.github.branelia.lantea.client;

import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.Map;
import java.util.OptionalInt;

/**
 * The galaxy codes known to the client, keyed by glyph set id.
 */
public final class GalaxyHere {

    private GalaxyHere() {}

    /**
     * The map is replaced whole, never changed in place. volatile makes each new map visible to
     * every thread.
     */
    private static volatile Map<String, Integer> codes = Map.of();

    public static void set(Map<String, Integer> told) {
        // The copy is immutable and rejects null keys or values.
        codes = Map.copyOf(told);
    }

    public static OptionalInt code(GlyphSet glyphs) {
        Integer code = codes.get(glyphs.id());
        // An unknown glyph set has no code.
        return code == null ? OptionalInt.empty() : OptionalInt.of(code);
    }
}
