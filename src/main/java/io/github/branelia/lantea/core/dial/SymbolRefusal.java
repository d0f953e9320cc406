package io.github.branelia.lantea.core.dial;

import java.util.Locale;

/**
 * Why a symbol press was not entered.
 */
public enum SymbolRefusal {
    /** Not part of the {@link io.github.branelia.lantea.core.id.GlyphSet} this gate uses. */
    NOT_IN_GLYPH_SET,
    /** The point of origin was pressed too early. */
    ORIGIN_TOO_EARLY,
    /** The symbol is already in the buffer. */
    ALREADY_ENTERED,
    /** The buffer is full. */
    BUFFER_FULL,
    /** The symbol would reach beyond this galaxy. */
    BEYOND_GALAXY,
    /** The address is already complete. */
    ADDRESS_COMPLETE;

    /**
     * For example, BUFFER_FULL gives lantea.dhd.refused.buffer_full. Renaming a constant changes
     * its key.
     */
    private final String translationKey = "lantea.dhd.refused." + name().toLowerCase(Locale.ROOT);

    public String translationKey() {
        return translationKey;
    }
}
