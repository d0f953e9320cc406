package io.github.branelia.lantea.core.id;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns addresses into text and back. The format is {@code <set>:<sym>-<sym>-...-<sym>},
 * for example {@code mw:01-02-03-04-05-06}. One canonical form: we always emit two-digit
 * symbols separated by single dashes.
 */
public final class AddressCodec {

    private static final char SET_SEPARATOR = ':';
    private static final char SYMBOL_SEPARATOR = '-';

    /** An address as it may appear inside other text. */
    private static final Pattern EMBEDDED = Pattern.compile("[a-z]+:\\d{1,2}(?:-\\d{1,2}){5,7}");

    private AddressCodec() {}

    /**
     * Finds the first valid address embedded in arbitrary text. Matching ignores case;
     * candidates that do not parse are skipped.
     */
    public static Optional<GateAddress> find(String text) {
        if (text == null) {
            return Optional.empty();
        }
        // The text is lower-cased first so the set prefix matches [a-z] whatever case it used. The
        // pattern takes six to eight symbols of one or two digits.
        Matcher stamp = EMBEDDED.matcher(text.toLowerCase(Locale.ROOT));
        while (stamp.find()) {
            try {
                // The first candidate that parses wins. A failed one lets the search carry on
                // after it.
                return Optional.of(parse(stamp.group()));
            } catch (AddressParseException notAnAddress) {
                // Looks like an address but is not a valid one; keep looking.
            }
        }
        return Optional.empty();
    }

    public static String format(GateAddress address) {
        StringBuilder text = new StringBuilder(address.glyphSet().id())
            .append(SET_SEPARATOR);
        List<Integer> symbols = address.symbols();
        for (int i = 0; i < symbols.size(); i++) {
            if (i > 0) {
                text.append(SYMBOL_SEPARATOR);
            }
            int symbol = symbols.get(i);
            // Single digits get a leading zero, so 3 prints as "03", and formatting then parsing
            // gives back an equal address.
            if (symbol < 10) {
                text.append('0');
            }
            text.append(symbol);
        }
        return text.toString();
    }

    public static GateAddress parse(String text) {
        if (text == null || text.isBlank()) {
            throw new AddressParseException("address is empty");
        }
        String trimmed = text.trim();
        int separator = trimmed.indexOf(SET_SEPARATOR);
        // A colon at the start leaves no set id, and one at the end leaves no symbols.
        if (separator <= 0 || separator == trimmed.length() - 1) {
            throw new AddressParseException(
                "address must look like mw:01-02-03-04-05-06, got " + trimmed
            );
        }
        String setId = trimmed.substring(0, separator);
        // The lookup is exact, so the set id must already be lower case, as in "mw".
        GlyphSet glyphSet = GlyphSet.byId(setId)
            .orElseThrow(() -> new AddressParseException("unknown glyph set " + setId));

        // A limit of -1 keeps trailing empty parts, so "mw:01-02-03-04-05-06-" fails on the empty
        // symbol instead of dropping it.
        String[] parts = trimmed.substring(separator + 1).split(String.valueOf(SYMBOL_SEPARATOR), -1);
        List<Integer> symbols = new ArrayList<>(parts.length);
        for (String part : parts) {
            try {
                // Spaces around a symbol are allowed, so "01 - 02" reads fine. A sign passes here
                // and is judged later by GateAddress.
                symbols.add(Integer.valueOf(part.trim()));
            } catch (NumberFormatException malformed) {
                // Symbols are plain numbers, never glyphs or letters.
                throw new AddressParseException("'" + part + "' is not a symbol number");
            }
        }
        try {
            return new GateAddress(glyphSet, symbols);
        } catch (IllegalArgumentException invalidAddress) {
            // Report every structural failure (length, unknown or repeated symbol, point of
            // origin) as the one parse exception type.
            throw new AddressParseException(invalidAddress.getMessage());
        }
    }
}
