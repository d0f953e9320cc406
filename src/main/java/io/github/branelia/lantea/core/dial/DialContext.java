/*
 * Bundles the inputs of one dial attempt: source gate and state, assembly status, dialled address,
 * optional destination and initiator.
 */
package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.state.GateState;

import java.util.Objects;
import java.util.Optional;

public record DialContext(
    GateId source,
    GateState sourceState,
    boolean sourceStructureAssembled,
    GateAddress address,
    Optional<GateRecord> destination,
    DialInitiator initiator) {
  public DialContext {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(sourceState, "sourceState");
    Objects.requireNonNull(address, "address");
    // An empty Optional, never null, stands for a missing destination.
    Objects.requireNonNull(destination, "destination");
    Objects.requireNonNull(initiator, "initiator");
  }
}
