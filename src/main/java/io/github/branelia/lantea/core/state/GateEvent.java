package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialPlan;

/** Facts observed by a gate and submitted to its state machine. */
public sealed interface GateEvent permits
        GateEvent.DialAccepted,
        GateEvent.Tick,
        GateEvent.SymbolEncoded,
        GateEvent.RingTurnRequested,
        GateEvent.ChevronLockRequested,
        GateEvent.Engaged,
        GateEvent.LockLost,
        GateEvent.AbortRequested,
        GateEvent.IncomingDial,
        GateEvent.WormholeEstablished,
        GateEvent.CloseRequested,
        GateEvent.DialFailed,
        GateEvent.FaultDetected,
        GateEvent.StructureInvalidated,
        GateEvent.Reset,
        GateEvent.Recovered {

    /**
     * Every event carries the tick it was observed at, including Tick itself.
     */
    long now();

    record DialAccepted(DialPlan plan, long now) implements GateEvent {}

    /** The clock is a fact like any other: without it nothing would ever be due. */
    record Tick(long now) implements GateEvent {}

    record SymbolEncoded(int symbol, long now, int lockTicks) implements GateEvent {
        /** A symbol encoded with no lock time. */
        public SymbolEncoded(int symbol, long now) {
            // A lock time of 0 marks a symbol that has no lock hold.
            this(symbol, now, 0);
        }
    }

    /** Turning the ring to a symbol, in a direction, over a number of ticks. */
    record RingTurnRequested(
            int symbol, boolean clockwise, int ticks, boolean lockAfter, boolean engageAfter, long now
    ) implements GateEvent {
    }

    /** Locking a chevron on a symbol. */
    record ChevronLockRequested(int symbol, long now) implements GateEvent {
    }

    record Engaged(long now) implements GateEvent {}

    /**
     * The lock did not hold; the symbol may be locked again within the given ticks.
     */
    record LockLost(long now, int relockTicks) implements GateEvent {}

    record AbortRequested(long now) implements GateEvent {}

    /**
     * Another gate is dialing in, with how many of its address's chevrons are locked so far.
     */
    record IncomingDial(ConnectionId connection, long now, int chevrons, int length, boolean waiting) implements GateEvent {
        /** A fully transmitted seven-chevron call. */
        public IncomingDial(ConnectionId connection, long now) {
            // Defaults to seven of seven chevrons locked, not waiting.
            this(connection, now, 7, 7, false);
        }
    }

    record WormholeEstablished(ConnectionId connection, long expiresAt, long now) implements GateEvent {}

    record CloseRequested(CloseReason reason, long now) implements GateEvent {}

    record DialFailed(DialFailure reason, long now) implements GateEvent {}

    record FaultDetected(FaultReason reason, long now) implements GateEvent {}

    /** The structure around the ring is no longer assembled or complete. */
    record StructureInvalidated(long now) implements GateEvent {}

    record Reset(long now) implements GateEvent {}

    record Recovered(long now) implements GateEvent {}
}
