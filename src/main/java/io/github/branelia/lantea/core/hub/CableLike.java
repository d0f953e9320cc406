package io.github.branelia.lantea.core.hub;

import java.util.List;
import java.util.Locale;

/**
 * Which ingredients read as a cable: any item path that contains one of a few cable-like
 * words.
 */
public final class CableLike {

    private static final List<String> WORDS = List.of("cable", "pipe", "conduit", "wire");

    private CableLike() {}

    /** Whether an item path calls itself a cable. Pure string logic, testable bare. */
    public static boolean is(String path) {
        // Root locale keeps lower-casing the same in every language, so "Copper_WIRE" still
        // matches.
        String name = path.toLowerCase(Locale.ROOT);
        for (String word : WORDS) {
            // Any substring counts, so "pipeline" reads as a cable too.
            if (name.contains(word)) return true;
        }
        return false;
    }
}
