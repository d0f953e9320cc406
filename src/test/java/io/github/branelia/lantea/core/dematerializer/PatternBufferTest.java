/*
 * Checks a generic pattern buffer. It accepts at most eight entries through add. giveNext hands
 * back, oldest first, a pattern that is selected and passes a readiness predicate, and removes
 * that pattern from the buffer. The second test uses select to take one pattern out of the
 * selection and a predicate to hold back another, then reads what remains through patterns().
 */
package io.github.branelia.lantea.core.dematerializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PatternBufferTest {

    @Test
    void holdsEightAndRefusesTheNinth() {
        PatternBuffer<String> buffer = new PatternBuffer<>();
        for (int i = 0; i < 8; i++) {
            assertTrue(buffer.add("p" + i, false));
        }
        assertFalse(buffer.hasRoom());
        assertFalse(buffer.add("p8", true));
        // Restoring into a full buffer returns nothing to check, so the test confirms only that
        // the size stays at eight.
        buffer.restore("saved", false, true);
        assertEquals(8, buffer.size());
    }

    @Test
    void givesBackTheOldestSelectedEligiblePatternFirst() {
        PatternBuffer<String> buffer = new PatternBuffer<>();
        for (String name : List.of("cow", "steve", "pig", "sheep")) {
            buffer.add(name, name.equals("steve"));
        }
        // Index 0 is the cow, the first pattern added, and false takes it out of the selection.
        buffer.select(0, false);
        // The cow is not selected and steve is not ready: the pig goes first, then the sheep.
        assertEquals("pig", buffer.giveNext(name -> !name.equals("steve")).data());
        assertEquals("sheep", buffer.giveNext(name -> !name.equals("steve")).data());
        // Only the cow and steve remain, and neither qualifies, so giveNext returns null rather
        // than throwing.
        assertNull(buffer.giveNext(name -> !name.equals("steve")));
        // Given patterns have left the buffer, and those left keep their insertion order.
        assertEquals(List.of("cow", "steve"), buffer.patterns().stream().map(PatternBuffer.Pattern::data).toList());
    }
}
