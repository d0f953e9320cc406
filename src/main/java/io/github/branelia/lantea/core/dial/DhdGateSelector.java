/*
 * Picks the gate a dial device controls: the closest one in the same dimension within range.
 */
package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

public final class DhdGateSelector {
  private DhdGateSelector() {}

  public static Optional<GateRecord> nearest(
      Collection<GateRecord> gates, GateLocation device, int range) {
    Objects.requireNonNull(gates, "gates");
    Objects.requireNonNull(device, "device");
    if (range < 0) {
      throw new IllegalArgumentException("range must not be negative");
    }
    // Squared values in long avoid a square root and avoid overflow for large coordinates.
    long rangeSquared = (long) range * range;
    // The range is inclusive, and a range of 0 matches only a gate at the device's own position.
    // Equal distances fall back to the smaller gate id, so the choice is stable.
    return gates.stream()
        .filter(gate -> gate.location().dimension().equals(device.dimension()))
        .filter(gate -> distanceSquared(gate.location(), device) <= rangeSquared)
        .min(Comparator.comparingLong((GateRecord gate) -> distanceSquared(gate.location(), device))
            .thenComparing(gate -> gate.id().value()));
  }

  private static long distanceSquared(GateLocation first, GateLocation second) {
    long dx = (long) first.x() - second.x();
    long dy = (long) first.y() - second.y();
    long dz = (long) first.z() - second.z();
    return dx * dx + dy * dy + dz * dz;
  }
}
