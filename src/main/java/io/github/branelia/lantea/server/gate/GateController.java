package io.github.branelia.lantea.server.gate;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.connection.ConnectionPolicy;
import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GateEffect;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.state.GateStateMachine;
import io.github.branelia.lantea.core.state.GateTimings;
import io.github.branelia.lantea.core.state.LockPace;
import io.github.branelia.lantea.core.state.PegasusRun;
import io.github.branelia.lantea.core.state.TransitionResult;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.connection.ConnectionManager;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Drives one gate through its lifecycle.
 *
 * <p>The controller owns the pure {@link GateStateMachine} and its current
 * phase. It turns events and ticks into state transitions, reports phase
 * changes to the host, and executes the effects the machine asks for.
 *
 * <p>Every {@link GateEvent.Tick} is stamped with the current server tick.
 */
public final class GateController {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final GateHost host;
    private final GateStateMachine machine;

    private final ConnectionManager connections;

    private GatePhase phase = GatePhase.IDLE;
    /**
     * Stays false until the first tick, so the initial phase is reported exactly once.
     */
    private boolean settled;

    /** Current server tick, remembered so effect execution can stamp reservations. */
    private long now;

    /** Ticks between attempts to claim the destination while dialing out. */
    private static final int CLAIM_RETRY_TICKS = 10;

    public GateController(GateHost host,
                          GateTimings timings,
                          ConnectionPolicy policy,
                          ConnectionManager connections) {
        this.host = Objects.requireNonNull(host, "host");
        this.connections = Objects.requireNonNull(connections, "connections");
        // Pegasus gates lock at their own pace.
        this.machine = new GateStateMachine(timings, policy,
                host.kind() == GateKind.PEGASUS
                        ? PegasusRun.PACE : LockPace.STEADY);
    }

    public GateId gateId() { return host.gateId(); }

    public GateHost host() { return host; }

    /** Current phase, including any phase-local data. */
    public GatePhase phase() { return phase; }

    /** Current coarse lifecycle state. */
    public GateState state() { return phase.kind(); }

    /** True when the host currently reports an assembled structure. */
    public boolean structureAssembled() { return host.structureAssembled(); }

    /** True when arrival is currently blocked at the host side. */
    public boolean arrivalObstructed() { return host.arrivalObstructed(); }

    /** Apply an external event immediately. */
    public void apply(GateEvent event) {
        // Set before the transition so effects run below are stamped with this event's tick.
        this.now = event.now();
        TransitionResult result = machine.apply(phase, event);
        if (result instanceof TransitionResult.Transitioned transitioned) {
            GatePhase previous = phase;
            phase = transitioned.next();
            // The host learns the new phase before any of its effects are executed.
            host.onPhaseChanged(phase);
            for (GateEffect effect : transitioned.effects()) {
                execute(effect);
            }
            // A dial that went to resetting without reporting a failure was
            // abandoned; reported failures have already reached the host.
            if ((previous.kind().isDialingOut() || previous.kind() == GateState.ESTABLISHING)
                    && phase.kind() == GateState.RESETTING
                    && transitioned.effects().stream()
                            .noneMatch(GateEffect.ReportFailure.class::isInstance)) {
                host.onAbandoned();
            }
        } else if (result instanceof TransitionResult.Rejected) {
            LOGGER.debug("Gate {} ignored {} while {}", host.gateId(), event.getClass().getSimpleName(),
                    phase.kind());
        }
    }

    /** Drive the lifecycle forward by one server tick. */
    public void tick(long tick) {
        if (!settled) {
            // Report the initial phase to the host once.
            settled = true;
            // Sent before this tick's event, so the host sees the initial phase before any
            // transition it causes.
            host.onPhaseChanged(phase);
        }
        apply(new GateEvent.Tick(tick));
        // Keep trying to claim the destination while dialing out.
        if (tick % CLAIM_RETRY_TICKS == 0 && phase.kind().isDialingOut()) {
            plan(phase).ifPresent(plan -> connections.claimEarly(host.gateId(), plan, tick));
        }
        host.onTick(tick);
    }

    /** The plan implied by the lifecycle, when the phase carries one. */
    private static Optional<DialPlan> plan(GatePhase phase) {
        // An encoding phase may carry no plan yet; in that case no claim is made.
        if (phase instanceof GatePhase.Encoding encoding) return encoding.plan();
        if (phase instanceof GatePhase.Dialing dialing) return Optional.of(dialing.plan());
        if (phase instanceof GatePhase.Locking locking) return Optional.of(locking.plan());
        return Optional.empty();
    }

    /**
     * Effects other than these four are not acted on here.
     */
    private void execute(GateEffect effect) {
        if (effect instanceof GateEffect.ReportFailure failure) {
            LOGGER.info("Gate {} dial failed: {}", host.gateId(), failure.reason());
            host.onFailure(failure.reason());
        } else if (effect instanceof GateEffect.ClaimDestination claim) {
            connections.claimEarly(host.gateId(), claim.plan(), now);
        } else if (effect instanceof GateEffect.ReserveDestination reserve) {
            connections.reserve(host.gateId(), reserve.plan(), now);
        } else if (effect instanceof GateEffect.ReleaseConnections release) {
            connections.releaseInvolving(host.gateId(), release.reason(), now);
        }
    }
}
