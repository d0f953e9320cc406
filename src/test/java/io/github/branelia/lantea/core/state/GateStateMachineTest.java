/*
 * Drives GateStateMachine by passing a phase and an event to apply and reading back a
 * TransitionResult. Time advances only through tick events that carry an absolute tick. The tests
 * keep the phases themselves, so one machine serves every case and a phase can be replayed. Fixed
 * timings and a fixed policy make each deadline computable: dialling, establishing, connection
 * limit, closing, cooldown, incoming window and fault. UNCHANGED and REJECTED are compared by
 * identity. Transitioned holds the next phase and the effects the caller must carry out.
 */
package io.github.branelia.lantea.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.connection.ConnectionPolicy;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateId;

import java.util.List;

import org.junit.jupiter.api.Test;

class GateStateMachineTest {

    /** A symbol spins in 2 ticks and locks in 3; the wormhole is awaited 50; the cooldown is 10. */
    private static final GateTimings TIMINGS = new GateTimings(2, 3, 50, 10);
    /** Establish 20, incoming timeout 200, close 40, at most 1000 open, 8 at once. */
    private static final ConnectionPolicy POLICY = new ConnectionPolicy(20, 200, 40, 1000, 8);

    private final GateStateMachine machine = new GateStateMachine(TIMINGS, POLICY);
    private final DialPlan plan = DialPlan.to(GateId.random(), AddressCodec.parse("mw:01-02-03-04-05-06"),
            DialInitiator.COMPUTER);
    private final ConnectionId connection = ConnectionId.random();

    private GatePhase next(GatePhase phase, GateEvent event) {
        // The cast makes a test fail with ClassCastException if the machine answers UNCHANGED or
        // REJECTED instead of moving.
        return ((TransitionResult.Transitioned) machine.apply(phase, event)).next();
    }

    /** Dials from tick 0 and ticks on until every chevron is locked. */
    private GatePhase dialled(long until) {
        // The dial is accepted at tick 0, so ticks run from 1. Only ticks that move the phase
        // replace it.
        GatePhase phase = next(GatePhase.IDLE, new GateEvent.DialAccepted(plan, 0));
        for (long now = 1; now <= until; now++) {
            if (machine.apply(phase, new GateEvent.Tick(now)) instanceof TransitionResult.Transitioned moved) {
                phase = moved.next();
            }
        }
        return phase;
    }

    @Test
    void sevenChevronsLockOneSpinAndLockApart() {
        // Each chevron takes 2 + 3 ticks, so the seventh locks at tick 35.
        assertEquals(GateState.LOCKING, dialled(34).kind());
        // The seventh lock at tick 35 moves the gate to Establishing. Its deadline is 85, which is
        // 35 plus the 50-tick wormhole wait. The step also asks the caller to reserve the
        // destination.
        TransitionResult last = machine.apply(dialled(34), new GateEvent.Tick(35));
        assertEquals(new TransitionResult.Transitioned(new GatePhase.Establishing(plan, 85),
                List.of(new GateEffect.ReserveDestination(plan))), last);
    }

    @Test
    void anOpenWormholeClosesAtItsLimitAndIdlesAfterTheCloseTicks() {
        GatePhase connected = next(dialled(35), new GateEvent.WormholeEstablished(connection, 1000, 40));
        // The Connected phase keeps the 40 and 1000 that were passed in and takes the OUTGOING
        // role. The 7 carries over unchanged into Closing below.
        assertEquals(new GatePhase.Connected(connection, ConnectionRole.OUTGOING, 40, 1000, 7), connected);
        // Although the wormhole opened near tick 35, the 1000 acts as the absolute tick at which
        // it closes, so tick 999 changes nothing.
        assertSame(TransitionResult.UNCHANGED, machine.apply(connected, new GateEvent.Tick(999)));

        TransitionResult closing = machine.apply(connected, new GateEvent.Tick(1000));
        // Closing ends at 1040, which is the 1000 limit plus the 40 close ticks.
        assertEquals(new TransitionResult.Transitioned(
                new GatePhase.Closing(connection, CloseReason.MAX_DURATION, 1040, 7),
                List.of(new GateEffect.ReleaseConnections(CloseReason.MAX_DURATION))), closing);
        GatePhase shut = ((TransitionResult.Transitioned) closing).next();
        // At 1039 the gate is still closing. Tick 1040, below, returns it to IDLE.
        assertSame(TransitionResult.UNCHANGED, machine.apply(shut, new GateEvent.Tick(1039)));
        assertEquals(GatePhase.IDLE, next(shut, new GateEvent.Tick(1040)));
    }

    @Test
    void anUnansweredDialFailsThenCoolsDown() {
        // Nothing answers by the establishing deadline of 85, so the dial fails. The gate moves to
        // Resetting until 95, which is 85 plus the 10-tick cooldown. The failure report comes
        // before the timed-out release.
        TransitionResult timedOut = machine.apply(dialled(35), new GateEvent.Tick(85));
        assertEquals(new TransitionResult.Transitioned(new GatePhase.Resetting(95), List.of(
                new GateEffect.ReportFailure(DialFailure.DESTINATION_UNAVAILABLE),
                new GateEffect.ReleaseConnections(CloseReason.TIMED_OUT))), timedOut);
        // A dial accepted at 90, during the cooldown, is refused rather than queued.
        assertSame(TransitionResult.REJECTED,
                machine.apply(new GatePhase.Resetting(95), new GateEvent.DialAccepted(plan, 90)));
        assertEquals(GatePhase.IDLE, next(new GatePhase.Resetting(95), new GateEvent.Tick(95)));
    }

    @Test
    void anIncomingWindowTimesOutUnlessTheDiallerWaits() {
        // The incoming window opens at 100 and the policy's incoming timeout is 200. It lasts
        // through tick 299 and expires at 300, releasing the connection as timed out.
        GatePhase incoming = next(GatePhase.IDLE, new GateEvent.IncomingDial(connection, 100));
        assertSame(TransitionResult.UNCHANGED, machine.apply(incoming, new GateEvent.Tick(299)));
        assertEquals(new TransitionResult.Transitioned(GatePhase.IDLE,
                        List.of(new GateEffect.ReleaseConnections(CloseReason.TIMED_OUT))),
                machine.apply(incoming, new GateEvent.Tick(300)));

        // With this five-argument form and true as its last value, the incoming phase stays open
        // long past the 200-tick timeout.
        GatePhase waited = next(GatePhase.IDLE, new GateEvent.IncomingDial(connection, 100, 3, 7, true));
        assertSame(TransitionResult.UNCHANGED, machine.apply(waited, new GateEvent.Tick(1_000_000)));
    }

    @Test
    void aFaultHoldsUntilReset() {
        // A fault can arrive in the middle of dialling, here after ten ticks.
        GatePhase fault = next(dialled(10), new GateEvent.FaultDetected(FaultReason.UNREGISTERED, 11));
        // While faulted, dials are refused and ticks change nothing, however late they come. Only
        // a Reset event returns the gate to IDLE.
        assertSame(TransitionResult.REJECTED, machine.apply(fault, new GateEvent.DialAccepted(plan, 12)));
        assertSame(TransitionResult.UNCHANGED, machine.apply(fault, new GateEvent.Tick(5000)));
        assertEquals(GatePhase.IDLE, next(fault, new GateEvent.Reset(5001)));
    }
}
