/*
 * Checks AddressCodec's parse, format and find. parse accepts loose spacing and one-digit symbols.
 * format writes the lower-case prefix and two-digit symbols, and the two round-trip to an equal
 * address. Every malformed form must surface as AddressParseException and not as any other
 * exception.
 */
package io.github.branelia.lantea.core.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AddressCodecTest {

    @Test
    void parsesLooseTextIntoTheCanonicalForm() {
        // Whitespace around the text and around the dashes is ignored, and "1" reads as symbol 1.
        GateAddress address = AddressCodec.parse(" mw:1 - 2-3-4-5-38 ");
        assertEquals(List.of(1, 2, 3, 4, 5, 38), address.symbols());
        assertEquals("mw:01-02-03-04-05-38", AddressCodec.format(address));
        assertEquals(address, AddressCodec.parse(AddressCodec.format(address)));
    }

    @Test
    void rejectsEveryMalformedAddressAsAParseFailure() {
        // The cases are: no prefix, an unknown or upper-case prefix, five and nine symbols, a
        // trailing dash, symbol 00, symbol 39, a repeat among the first six, 36 under pg, and
        // letters.
        for (String bad : List.of(
                "", "01-02-03-04-05-06", "xx:01-02-03-04-05-06", "MW:01-02-03-04-05-06",
                "mw:01-02-03-04-05", "mw:01-02-03-04-05-06-07-08-09", "mw:01-02-03-04-05-06-",
                "mw:00-02-03-04-05-06", "mw:39-02-03-04-05-06", "mw:01-02-03-04-05-01",
                "pg:01-02-03-04-05-36", "mw:01-02-03-04-05-aa")) {
            assertThrows(AddressParseException.class, () -> AddressCodec.parse(bad), bad);
        }
    }

    @Test
    void onlySymbolsPastTheSixthMayRepeat() {
        // 01 reappears as the seventh symbol and is accepted, unlike a repeat among the first six.
        assertEquals(7, AddressCodec.parse("mw:01-02-03-04-05-06-01").symbols().size());
    }

    @Test
    void findsTheFirstValidAddressInText() {
        // The MW candidate comes first but has an upper-case prefix and a repeated 01, so find
        // passes over it and returns the pg address.
        Optional<GateAddress> found = AddressCodec.find("Try MW:01-01-02-03-04-05, then pg:10-11-12-13-14-15.");
        assertEquals(Optional.of(AddressCodec.parse("pg:10-11-12-13-14-15")), found);
        assertEquals(Optional.empty(), AddressCodec.find("no address here"));
    }
}
