package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.state.GateState;

/**
 * Decides whether a dial may begin.
 *
 * <p>Pure: it only reads the context it is handed.
 */
public final class DialValidator {

    private DialValidator() {}

    public static DialOutcome validate(DialContext context) {
        // A gate that is still encoding may be finished by a device that keys symbols.
        boolean finishingDeviceDial = context.sourceState() == GateState.ENCODING && context.initiator().encodes();
        // Any state but IDLE is busy, except ENCODING when a DHD or chair finishes its own keyed
        // dial.
        if (context.sourceState() != GateState.IDLE && !finishingDeviceDial) {
            return new DialOutcome.Rejected(DialFailure.SOURCE_BUSY);
        }
        if (!context.sourceStructureAssembled()) {
            return new DialOutcome.Rejected(DialFailure.STRUCTURE_INCOMPLETE);
        }
        // An absent destination still yields an accepted plan, with an empty destination id.
        return new DialOutcome.Accepted(DialPlan.to(context.destination().map(GateRecord::id), context.address(), context.initiator()));
    }
}
