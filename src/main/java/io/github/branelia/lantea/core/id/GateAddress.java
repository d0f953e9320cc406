package io.github.branelia.lantea.core.id;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Value object for an address symbol sequence of six to eight symbols. The first six
 * symbols must be distinct; none may be the point of origin or lie outside the glyph set.
 */
public record GateAddress(GlyphSet glyphSet, List<Integer> symbols) {

    public static final int IN_GALAXY = 6;
    public static final int TO_GALAXY = 7;
    /**
     * Eight symbols: a seven-symbol address plus one more.
     */
    public static final int LONGEST = TO_GALAXY + 1;

    public GateAddress {
        Objects.requireNonNull(glyphSet, "glyphSet");
        Objects.requireNonNull(symbols, "symbols");
        // The copy cannot be changed from outside, and a null symbol fails here.
        symbols = List.copyOf(symbols);

        // Length is checked first, so the symbol checks only ever see six to eight symbols.
        if (symbols.size() < IN_GALAXY || symbols.size() > LONGEST) {
            throw new IllegalArgumentException(
                "address needs " + IN_GALAXY + "-" + LONGEST + " symbols, got " + symbols.size()
            );
        }
        Set<Integer> seen = new HashSet<>(IN_GALAXY);
        for (int i = 0; i < symbols.size(); i++) {
            int symbol = symbols.get(i);
            if (!glyphSet.contains(symbol)) {
                throw new IllegalArgumentException(
                    "symbol " + symbol + " is outside glyph set " + glyphSet.id()
                );
            }
            if (glyphSet.isPointOfOrigin(symbol)) {
                throw new IllegalArgumentException(
                    "symbol " + symbol + " is the point of origin and cannot address a gate"
                );
            }
            // Only the first six symbols have to be distinct.
            if (i < IN_GALAXY && !seen.add(symbol)) {
                throw new IllegalArgumentException("symbol " + symbol + " appears twice");
            }
        }
    }

    /** The first six symbols of the address, or this address if it has only six. */
    public GateAddress place() {
        return symbols.size() == IN_GALAXY ? this : new GateAddress(glyphSet, symbols.subList(0, IN_GALAXY));
    }

    /**
     * The six-symbol address if this is a seven-symbol address whose seventh symbol is the
     * given galaxy symbol; otherwise this address unchanged.
     */
    public GateAddress within(int galaxySymbol) {
        // For example, mw:01-02-03-04-05-06-07 within 7 gives mw:01-02-03-04-05-06. Eight-symbol
        // addresses never change.
        return symbols.size() == TO_GALAXY && symbols.get(IN_GALAXY).intValue() == galaxySymbol
            ? place()
            : this;
    }

    @Override
    public String toString() {
        // The canonical text form, the same one that parse reads back.
        return AddressCodec.format(this);
    }
}
