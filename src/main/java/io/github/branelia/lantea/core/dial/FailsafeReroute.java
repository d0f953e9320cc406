/*
 * Picks a substitute gate when a dialled gate is gone. A candidate must be assembled, be in the
 * missing gate's dimension, be neither the dialling gate nor the missing one, and pass the
 * caller's reachability test. The nearest by squared distance wins, and ties go to the lower id
 * value.
 */
package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.Predicate;

/** Picks the nearest reachable assembled gate in the same dimension as a missing one. */
public final class FailsafeReroute {
    private FailsafeReroute() {}

    /**
     * Returns empty when no gate passes every filter; comparing id values on distance ties keeps
     * the choice from depending on collection order.
     */
    public static Optional<GateRecord> instead(GateRecord gone, GateId dialing, Collection<GateRecord> gates, Predicate<GateRecord> reachable) {
        String world = gone.location().dimension();
        return gates.stream()
                .filter(GateRecord::assembled)
                .filter(gate -> gate.location().dimension().equals(world))
                .filter(gate -> !gate.id().equals(dialing) && !gate.id().equals(gone.id()))
                .filter(reachable)
                .min(Comparator.comparingLong((GateRecord gate) -> distanceSquared(gate.location(), gone.location()))
                        .thenComparing(gate -> gate.id().value()));
    }

    private static long distanceSquared(GateLocation a, GateLocation b) {
        // Widening to long before subtracting keeps int coordinate differences from overflowing,
        // and leaving out the square root does not change which gate is nearest.
        long dx = (long) a.x() - b.x(); long dy = (long) a.y() - b.y(); long dz = (long) a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }
}
