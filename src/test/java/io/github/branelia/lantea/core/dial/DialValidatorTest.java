/*
 * Checks DialValidator's refusals and its accepted plan. Every case is built through one helper
 * that fixes the address to a six-symbol mw address, gives no destination and uses a fresh random
 * gate id. Only the gate state, whether the structure is assembled and the initiator change from
 * case to case. Outcomes are compared by value, except the accepted case, which is checked by its
 * class.
 */
package io.github.branelia.lantea.core.dial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GateState;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DialValidatorTest {

    private static final GateAddress ADDRESS = AddressCodec.parse("mw:01-02-03-04-05-06");

    private static DialOutcome validate(GateState state, boolean assembled, DialInitiator initiator) {
        return DialValidator.validate(new DialContext(
                GateId.random(), state, assembled, ADDRESS, Optional.empty(), initiator));
    }

    @Test
    void aBusyGateRefusesUnlessADeviceFinishesItsOwnEntry() {
        // CONNECTED counts as busy even for a DHD. ENCODING is busy for a command but not for a
        // DHD, which is continuing its own entry.
        assertEquals(new DialOutcome.Rejected(DialFailure.SOURCE_BUSY),
                validate(GateState.CONNECTED, true, DialInitiator.DHD));
        assertEquals(new DialOutcome.Rejected(DialFailure.SOURCE_BUSY),
                validate(GateState.ENCODING, true, DialInitiator.COMMAND));
        assertEquals(DialOutcome.Accepted.class, validate(GateState.ENCODING, true, DialInitiator.DHD).getClass());
    }

    @Test
    void anIncompleteGateRefuses() {
        // The structure check refuses even an IDLE gate that isn't assembled.
        assertEquals(new DialOutcome.Rejected(DialFailure.STRUCTURE_INCOMPLETE),
                validate(GateState.IDLE, false, DialInitiator.COMPUTER));
    }

    @Test
    void theAcceptedPlanKeysThePointOfOriginLast() {
        DialPlan plan = ((DialOutcome.Accepted) validate(GateState.IDLE, true, DialInitiator.CHAIR)).plan();
        // The six address symbols are keyed in order, and 0, the point of origin, is appended as
        // the seventh.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 0), plan.sequence());
        // The helper put Optional.empty() in the context, and the accepted plan's destination
        // stays empty.
        assertEquals(Optional.empty(), plan.destination());
    }
}
