package io.github.branelia.lantea.core.registry;

import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.Optional;

/** The decision behind {@link ReconcileAction}, kept apart from the world so
 *  it can be tested. It compares locations only. */
public final class ReconcilePolicy {

    private ReconcilePolicy() {
    }

    public static ReconcileAction reconcile(
            GateLocation atBlock, Optional<GateRecord> recorded) {
        // No record for this gate means it is new here.
        if (recorded.isEmpty()) {
            return ReconcileAction.REGISTER;
        }
        // Only the location is compared; whether the record is assembled plays no part.
        return recorded.get().location().equals(atBlock)
                ? ReconcileAction.KEEP
                : ReconcileAction.REPLACE_IDENTITY;
    }
}
