package io.github.branelia.lantea.core.id;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

public final class StandInSymbols {

    private static final int TRIES = 256;

    private StandInSymbols() {}

    /**
     * Draws {@code count} distinct non-origin symbols, seeded from the address and glyph set,
     * drawing again while {@code taken} rejects the draw.
     */
    public static List<Integer> of(GateAddress address, GlyphSet glyphSet, int count, Predicate<List<Integer>> taken) {
        // Zero symbols, or more than the set can address, are refused up front.
        if (count < 1 || count > glyphSet.addressableSize()) {
            throw new IllegalArgumentException(
                    "cannot draw " + count + " symbols from glyph set " + glyphSet.id());
        }
        // A fixed seed means the same address and glyph set always give the same run of draws.
        Random random = new Random(
                (long) AddressCodec.format(address).hashCode() * 0x9E3779B97F4A7C15L + glyphSet.id().hashCode());
        List<Integer> symbols = List.of();
        for (int attempt = 0; attempt < TRIES; attempt++) {
            symbols = draw(random, glyphSet, count);
            // Each retry continues the same seeded stream, so the order of candidates is fixed as
            // well.
            if (!taken.test(symbols)) return symbols;
        }
        // Out of tries: keep the last draw rather than fail.
        return symbols;
    }

    private static List<Integer> draw(Random random, GlyphSet glyphSet, int count) {
        List<Integer> pool = new ArrayList<>(glyphSet.size());
        // Point-of-origin symbols are never drawn.
        for (int i = 0; i < glyphSet.size(); i++) if (!glyphSet.isPointOfOrigin(i)) pool.add(i);
        List<Integer> drawn = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // remove(int) removes by index and returns the element, so no symbol is drawn twice.
            drawn.add(pool.remove(random.nextInt(pool.size())));
        }
        // The returned list is unmodifiable.
        return List.copyOf(drawn);
    }
}
