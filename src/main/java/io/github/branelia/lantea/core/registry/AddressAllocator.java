package io.github.branelia.lantea.core.registry;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.util.RandomSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/** Allocates a free gate address for a new site.
 *
 *  <p>It draws six distinct glyphs from a supplied {@link RandomSource} and
 *  regenerates until an address that is not taken is found. Supply a seeded
 *  source for reproducible results. */
public final class AddressAllocator {

    public static final int DEFAULT_ATTEMPTS = 32;

    private AddressAllocator() {
    }

    /** Find a free address using the default attempt budget. */
    public static Optional<GateAddress> allocate(
            GlyphSet glyphs, RandomSource random, Predicate<GateAddress> isTaken) {
        return allocate(glyphs, random, isTaken, DEFAULT_ATTEMPTS);
    }

    /**
     * Find a free address, regenerating until one is not taken or the budget runs
     * out.
     */
    public static Optional<GateAddress> allocate(
            GlyphSet glyphs, RandomSource random, Predicate<GateAddress> isTaken, int maxAttempts) {
        // A maxAttempts of zero or less gives empty without drawing. Empty means the budget ran
        // out, not that every address is taken.
        for (int i = 0; i < maxAttempts; i++) {
            // Each attempt consumes fresh draws, so a seeded source repeats its results only if
            // isTaken answers the same way.
            GateAddress candidate = new GateAddress(glyphs, distinctSymbols(glyphs, random));
            if (!isTaken.test(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static List<Integer> distinctSymbols(GlyphSet glyphs, RandomSource random) {
        // No glyph repeats within one address.
        List<Integer> symbols = new ArrayList<>(GateAddress.IN_GALAXY);
        // Needs at least six addressable symbols, or this loop never ends.
        while (symbols.size() < GateAddress.IN_GALAXY) {
            int symbol = addressableSymbol(glyphs, random);
            if (!symbols.contains(symbol)) {
                symbols.add(symbol);
            }
        }
        return symbols;
    }

    /**
     * An addressable symbol: the point of origin is never part of an address,
     * so draws at or above it are shifted up by one.
     */
    private static int addressableSymbol(GlyphSet glyphs, RandomSource random) {
        int drawable = glyphs.addressableSize();
        int index = random.nextInt(drawable);
        // Draws cover [0, drawable). Those at or above the origin move up one, so the symbols span
        // 0..drawable with the origin skipped. With the origin at 3, a draw of 3 becomes 4.
        return index >= glyphs.pointOfOrigin() ? index + 1 : index;
    }
}
