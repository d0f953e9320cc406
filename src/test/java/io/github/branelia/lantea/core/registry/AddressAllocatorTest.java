/*
 * Checks AddressAllocator, which draws symbols for a glyph set from a RandomSource and tries again
 * while a predicate calls the address taken. A counting source makes the draws predictable, so the
 * expected address can be stated exactly. An InMemoryGateRegistry supplies the taken check and
 * covers both live and retired records. The four-argument form adds a budget, and allocate returns
 * empty once the budget is spent.
 */
package io.github.branelia.lantea.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.util.RandomSource;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AddressAllocatorTest {

    /** Draws 0, 1, 2, ... and wraps at the bound. */
    private static RandomSource counting() {
        // Each call to counting() gets its own counter, so every allocate call starts again from
        // draw 0.
        AtomicInteger next = new AtomicInteger();
        // Modulo keeps each draw below the bound and wraps the sequence once it reaches the bound.
        return bound -> next.getAndIncrement() % bound;
    }

    private static final GateLocation HERE = new GateLocation("minecraft:overworld", 0, 64, 0);

    @Test
    void drawsDistinctSymbolsAroundThePointOfOrigin() {
        // Draws 0..5 shift past the point of origin 0 to symbols 1..6.
        assertEquals(Optional.of(AddressCodec.parse("mw:01-02-03-04-05-06")),
                AddressAllocator.allocate(GlyphSet.MILKY_WAY, counting(), address -> false));
        // A source that keeps drawing the same symbol is skipped past, not repeated.
        AtomicInteger draws = new AtomicInteger();
        // Calls one to three return 4. On the fourth call the counter has already moved to 4, so
        // it returns 4 % bound, which is 4 again whenever bound exceeds 4. Later calls count up
        // from 5.
        RandomSource stuck = bound -> draws.getAndIncrement() < 3 ? 4 : draws.get() % bound;
        GateAddress address = AddressAllocator.allocate(GlyphSet.PEGASUS, stuck, a -> false).orElseThrow();
        // Six distinct symbols show the repeats were skipped. The test does not pin which symbols
        // were chosen.
        assertEquals(6, address.symbols().stream().distinct().count());
    }

    @Test
    void skipsAddressesTheRegistryHoldsLiveOrRetired() {
        InMemoryGateRegistry registry = new InMemoryGateRegistry();
        GateRecord live = new GateRecord(GateId.random(), AddressCodec.parse("mw:01-02-03-04-05-06"), HERE);
        GateRecord old = new GateRecord(GateId.random(), AddressCodec.parse("mw:07-08-09-10-11-12"), HERE);
        assertInstanceOf(RegistrationResult.Registered.class, registry.register(live));
        registry.register(old);
        // Retiring old does not free its address: both the allocator's check and register still
        // treat it as taken.
        assertTrue(registry.retire(old.id()));

        GateAddress free = AddressAllocator.allocate(GlyphSet.MILKY_WAY, counting(), registry::isAddressTaken)
                .orElseThrow();
        // Draws 0..5 give 01-06, held live. Draws 6..11 give 07-12, held retired. Draws 12..17
        // give 13-18, the first free address.
        assertEquals(AddressCodec.parse("mw:13-14-15-16-17-18"), free);
        assertEquals(new RegistrationResult.Rejected(RegistrationFailure.ADDRESS_TAKEN),
                registry.register(new GateRecord(GateId.random(), old.address(), HERE)));
    }

    @Test
    void givesUpWhenTheBudgetRunsOut() {
        // The predicate calls every address taken, so only the budget of 5 ends the attempts and
        // allocate returns empty.
        assertFalse(AddressAllocator.allocate(GlyphSet.MILKY_WAY, counting(), address -> true, 5).isPresent());
    }
}
