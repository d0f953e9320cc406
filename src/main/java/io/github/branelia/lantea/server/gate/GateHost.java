package io.github.branelia.lantea.server.gate;

import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.energy.GateEnergyBuffer;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.structure.GateKind;

import java.util.Optional;
import java.util.UUID;

/**
 * The world side of a gate, as the {@link GateController} sees it.
 *
 * <p>The controller owns the lifecycle state machine. The host reports whether
 * the structure is assembled and whether arrival is obstructed, and receives
 * the lifecycle callbacks.
 */
public interface GateHost {

    /** The gate this controller drives. */
    GateId gateId();

    /** The family this gate belongs to. */
    default GateKind kind() { return GateKind.MILKY_WAY; }

    /** The gate's energy buffer, if it has one; none by default. */
    default Optional<GateEnergyBuffer> energyBuffer() { return Optional.empty(); }

    /** True when the gate currently has an assembled structure. */
    boolean structureAssembled();

    /** True when an inbound traveler is currently blocked at the host side. */
    boolean arrivalObstructed();

    // --------------------------------------------------------------------------------------
    // Lifecycle callbacks.
    // --------------------------------------------------------------------------------------

    /** The gate entered {@code next}; also called once with the initial phase on the first tick. */
    void onPhaseChanged(GatePhase next);

    /** The dial failed for the given reason. */
    void onFailure(DialFailure failure);

    /** A dial went to resetting without a reported failure. */
    default void onAbandoned() {}

    /** Called every server tick, after the controller's own update. */
    default void onTick(long worldTime) {}

    /** Called when the dial is rerouted. */
    default void onRerouted() {}

    // --------------------------------------------------------------------------------------
    // Sender memory.
    // --------------------------------------------------------------------------------------

    /** Remember the player who started the dial; ignored by default. */
    default void sentBy(UUID sender) {}

    /** The player remembered with {@link #sentBy}, if any. */
    default Optional<UUID> sender() {
        // Hosts that do not override sentBy also leave this empty, so a sender is only remembered
        // when both are overridden.
        return Optional.empty();
    }
}
