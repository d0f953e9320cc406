/*
 * Names the four effects the gate state machine can ask for: reporting a dial failure, reserving
 * or claiming a destination for a dial plan, and releasing connections with a close reason. The
 * interface is sealed, so a switch over these effects can be exhaustive.
 */
package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialPlan;

/** Effects requested by the gate state machine. */
public sealed interface GateEffect permits
        GateEffect.ReportFailure,
        GateEffect.ReserveDestination,
        GateEffect.ClaimDestination,
        GateEffect.ReleaseConnections {

    record ReportFailure(DialFailure reason) implements GateEffect {}

    record ReserveDestination(DialPlan plan) implements GateEffect {}

    record ClaimDestination(DialPlan plan) implements GateEffect {
    }

    record ReleaseConnections(CloseReason reason) implements GateEffect {
    }
}
