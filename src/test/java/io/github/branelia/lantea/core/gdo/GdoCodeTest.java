/*
 * Pins GdoCode's two checks. valid accepts four to eight digits and refuses null, short, long,
 * spaced, signed and lettered strings. typed drops every non-digit and cuts the result to eight.
 */
package io.github.branelia.lantea.core.gdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GdoCodeTest {

    @Test
    void aCodeIsFourToEightDigits() {
        assertTrue(GdoCode.valid("0451"));
        assertTrue(GdoCode.valid("12345678"));
        for (String bad : new String[] {null, "", "123", "123456789", "12a4", " 1234", "-1234"}) {
            // Each bad value is also the failure message. String.valueOf turns null into "null",
            // so the message is never null.
            assertFalse(GdoCode.valid(bad), String.valueOf(bad));
        }
    }

    @Test
    void typingKeepsDigitsAndStopsAtEight() {
        assertEquals("1234", GdoCode.typed("1a2 3-4"));
        assertEquals("12345678", GdoCode.typed("123456789"));
    }
}
