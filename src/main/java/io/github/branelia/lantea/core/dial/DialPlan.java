package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A validated, ready-to-execute dial.
 *
 * @param destination  the destination gate's identity, when known
 * @param address      the address dialled
 * @param sequence     the chevron-press sequence, in order; {@link #sequence()}{@code .size()} chevrons
 * @param initiator    what dialled
 */
public record DialPlan(Optional<GateId> destination, GateAddress address, List<Integer> sequence, DialInitiator initiator) {

    public DialPlan {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(initiator, "initiator");
        // List.copyOf leaves the sequence unmodifiable and rejects null elements.
        sequence = List.copyOf(Objects.requireNonNull(sequence, "sequence"));
        // Rejecting an empty sequence keeps chevrons() at one or more.
        if (sequence.isEmpty()) {
            throw new IllegalArgumentException("a dial plan needs at least one symbol");
        }
    }

    /** The address plus the point of origin, which is what actually gets keyed. */
    public static DialPlan to(GateId destination, GateAddress address, DialInitiator initiator) {
        return to(Optional.of(destination), address, initiator);
    }

    /** As above, for a destination gate that may be unknown. */
    public static DialPlan to(Optional<GateId> destination, GateAddress address, DialInitiator initiator) {
        // The point of origin is always keyed last, so six address symbols make seven chevrons.
        List<Integer> sequence = new ArrayList<>(address.symbols());
        sequence.add(address.glyphSet().pointOfOrigin());
        return new DialPlan(destination, address, sequence, initiator);
    }

    /** Chevrons this dial must lock, counting the origin point. */
    public int chevrons() {
        return sequence.size();
    }

    public int symbolAt(int chevron) {
        // The chevron is a zero-based index; one at or beyond chevrons() throws.
        return sequence.get(chevron);
    }
}
