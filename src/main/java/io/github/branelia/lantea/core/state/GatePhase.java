package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialPlan;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Sealed, so a switch over these phases with no default must name every one of them.
 */
public sealed interface GatePhase permits GatePhase.Idle, GatePhase.Encoding, GatePhase.Manual,
        GatePhase.Dialing, GatePhase.Locking, GatePhase.Establishing, GatePhase.Incoming,
        GatePhase.Connected, GatePhase.Closing, GatePhase.Resetting, GatePhase.Fault {

    /**
     * Idle has no fields, so every new Idle() equals this shared instance.
     */
    GatePhase IDLE = new Idle();

    GateState kind();

    /**
     * Whether the gate draws power in this phase: while encoding, dialing,
     * locking or establishing, and while holding an outgoing connection.
     */
    default boolean drawsPower() {
        // Manual entry draws power too. A connection draws power only on the OUTGOING side.
        // Incoming, Closing, Resetting and Fault draw none.
        return this instanceof Encoding
                || this instanceof Manual
                || this instanceof Dialing
                || this instanceof Locking
                || this instanceof Establishing
                || (this instanceof Connected c && c.role() == ConnectionRole.OUTGOING);
    }

    record Idle() implements GatePhase {
        @Override
        public GateState kind() {
            return GateState.IDLE;
        }
    }

    /**
     * Encoding 1-8 symbols, with {@code chevronsLocked} counted up to
     * {@link #target()}. An optional plan must dial exactly the encoded symbols.
     *
     * <p>{@code lockFrom} is the tick the current chevron sequence started, or
     * {@link Long#MIN_VALUE} when it is unknown.
     */
    record Encoding(List<Integer> symbols,
                    int chevronsLocked,
                    long nextLockAt,
                    long abandonAt,
                    Optional<DialPlan> plan,
                    int lockTicks,
                    boolean engaged,
                    long lockFrom) implements GatePhase {

        /** A per-phase pacing of 0 defers to the device's period. */
        public Encoding(List<Integer> symbols, int chevronsLocked, long nextLockAt, long abandonAt,
                        Optional<DialPlan> plan) {
            // Leaves engaged false and lockTicks 0, so pace() falls back to the device period.
            this(symbols, chevronsLocked, nextLockAt, abandonAt, plan, 0, false);
        }

        /** Sequence start unknown. */
        public Encoding(List<Integer> symbols, int chevronsLocked, long nextLockAt, long abandonAt,
                        Optional<DialPlan> plan, int lockTicks, boolean engaged) {
            // Long.MIN_VALUE stands for "unknown" in lockFrom, and lockLength() then falls back to
            // the pace.
            this(symbols, chevronsLocked, nextLockAt, abandonAt, plan, lockTicks, engaged,
                    Long.MIN_VALUE);
        }

        public Encoding {
            // Stores an unmodifiable copy, so later changes to the caller's list cannot change
            // this phase.
            symbols = List.copyOf(Objects.requireNonNull(symbols, "symbols"));
            Objects.requireNonNull(plan, "plan");
            if (symbols.isEmpty() || symbols.size() > 8) {
                throw new IllegalArgumentException("encoding holds 1-8 symbols, got " + symbols.size());
            }
            // List equality is order-sensitive, so the plan must dial the same symbols in the same
            // order.
            if (plan.isPresent() && !plan.get().address().symbols().equals(symbols)) {
                throw new IllegalArgumentException("the plan must dial the encoded symbols");
            }
            if (lockTicks < 0) {
                throw new IllegalArgumentException("lockTicks must not be negative, got " + lockTicks);
            }
            // Same count as target(). With 7 symbols and a plan the target is 8. chevronsLocked
            // may equal the target, unlike Dialing and Locking.
            int target = symbols.size() + (plan.isPresent() ? 1 : 0);
            if (chevronsLocked < 0 || chevronsLocked > target) {
                throw new IllegalArgumentException(
                        "chevronsLocked " + chevronsLocked + " is outside 0-" + target);
            }
        }

        /**
         * The chevron count this encoding is heading for: the typed symbols,
         * plus PoO when carrying a plan.
         */
        public int target() {
            return symbols.size() + (plan.isPresent() ? 1 : 0);
        }

        /**
         * Effective per-chevron pacing: the per-phase value when one is set,
         * otherwise {@code deviceTicks}.
         */
        public int pace(int deviceTicks) {
            // With lockTicks 0 and deviceTicks 20 the pace is 20; with lockTicks 5 it is 5.
            return lockTicks > 0 ? lockTicks : deviceTicks;
        }

        /**
         * Length (ticks) of the current lock: {@code nextLockAt - lockFrom}
         * when the sequence start is known and before {@code nextLockAt},
         * otherwise the pace.
         */
        public long lockLength(int deviceTicks) {
            // The MIN_VALUE check keeps the subtraction from overflowing. The difference is used
            // only when it is positive: lockFrom 100 and nextLockAt 130 give 30.
            if (lockFrom != Long.MIN_VALUE && nextLockAt > lockFrom) {
                return nextLockAt - lockFrom;
            }
            return pace(deviceTicks);
        }

        @Override
        public GateState kind() {
            return GateState.ENCODING;
        }
    }

    /**
     * Rotate-to-dial entry: the symbols dialed so far (at most 9) and the
     * ring's top. {@code pending} is -1 when nothing is pending and
     * {@value #SETTLING} while settling.
     */
    record Manual(List<Integer> symbols, int top, boolean clockwise, long turnStop,
                  boolean turning, int pending, long lockAt, boolean lockAfter,
                  boolean engageAfter, long abandonAt) implements GatePhase {

        /** Sentinel for {@code pending}: the ring is settling. */
        public static final int SETTLING = -2;

        public Manual {
            // Unlike Encoding, an empty list is allowed here. top and pending are not
            // range-checked.
            symbols = List.copyOf(Objects.requireNonNull(symbols, "symbols"));
            if (symbols.size() > GateSnapshot.MAX_CHEVRONS) {
                throw new IllegalArgumentException("a gate locks at most 9 chevrons, got " + symbols.size());
            }
        }

        /** At rest: no turn in progress and nothing pending. */
        public boolean atRest() {
            // A pending value other than -1 or SETTLING means neither at rest nor settling.
            return !turning && pending == -1;
        }

        /** Not turning, but still settling. */
        public boolean settling() {
            return !turning && pending == SETTLING;
        }

        @Override
        public GateState kind() {
            // Reports the same stage as Encoding, so a GateState alone cannot tell typed entry
            // from rotated entry.
            return GateState.ENCODING;
        }
    }

    /** Dialing out a fixed plan: chevrons locked so far and when the next symbol is due. */
    record Dialing(DialPlan plan,
                   int chevronsLocked,
                   long nextSymbolAt) implements GatePhase {

        public Dialing {
            Objects.requireNonNull(plan, "plan");
            // The upper bound is exclusive: a 7-chevron plan admits 0-6 here.
            requireChevronInRange(plan, chevronsLocked);
        }

        @Override
        public GateState kind() {
            return GateState.DIALING;
        }
    }

    /** A chevron locking; done at {@code lockCompleteAt}. */
    record Locking(DialPlan plan,
                   int chevronsLocked,
                   long lockCompleteAt) implements GatePhase {

        public Locking {
            Objects.requireNonNull(plan, "plan");
            // Same exclusive bound as Dialing.
            requireChevronInRange(plan, chevronsLocked);
        }

        @Override
        public GateState kind() {
            return GateState.LOCKING;
        }
    }

    /** All chevrons locked; waiting for the connection until {@code timeoutAt}. */
    record Establishing(DialPlan plan, long timeoutAt) implements GatePhase {

        public Establishing {
            Objects.requireNonNull(plan, "plan");
        }

        @Override
        public GateState kind() {
            return GateState.ESTABLISHING;
        }
    }

    /**
     * Engaged inbound, timing out at {@code timeoutAt}. {@code chevrons}/
     * {@code length} carry the dialer's chevron progress; {@code cutOff}
     * marks an inbound horizon that has been cut off.
     */
    record Incoming(ConnectionId connection, long timeoutAt, int chevrons, int length, boolean cutOff)
            implements GatePhase {
        /** A full 7-of-7 horizon. */
        public Incoming(ConnectionId connection, long timeoutAt) {
            // Defaults to not cut off.
            this(connection, timeoutAt, GateSnapshot.FULL_ADDRESS, GateSnapshot.FULL_ADDRESS);
        }

        public Incoming(ConnectionId connection, long timeoutAt, int chevrons, int length) {
            this(connection, timeoutAt, chevrons, length, false);
        }

        /**
         * chevrons and length are not checked here. GateSnapshot.of caps them at 9, but a negative
         * value fails there.
         */
        public Incoming {
            Objects.requireNonNull(connection, "connection");
        }

        @Override
        public GateState kind() {
            return GateState.INCOMING;
        }
    }

    /** Connection open, expiring at {@code expiresAt}. */
    record Connected(ConnectionId connection, ConnectionRole role, long openedAt, long expiresAt,
                     int chevrons) implements GatePhase {

        public Connected(ConnectionId connection, ConnectionRole role, long openedAt, long expiresAt) {
            // Defaults to a 7-chevron connection.
            this(connection, role, openedAt, expiresAt, GateSnapshot.FULL_ADDRESS);
        }

        public Connected {
            Objects.requireNonNull(connection, "connection");
            Objects.requireNonNull(role, "role");
        }

        @Override
        public GateState kind() {
            return GateState.CONNECTED;
        }
    }

    /** Closing the connection; done at {@code completeAt}. */
    record Closing(ConnectionId connection, CloseReason reason, long completeAt,
                   int chevrons) implements GatePhase {

        public Closing(ConnectionId connection, CloseReason reason, long completeAt) {
            // Defaults to 7 chevrons.
            this(connection, reason, completeAt, GateSnapshot.FULL_ADDRESS);
        }

        public Closing {
            Objects.requireNonNull(connection, "connection");
            Objects.requireNonNull(reason, "reason");
        }

        @Override
        public GateState kind() {
            return GateState.CLOSING;
        }
    }

    /** Resetting until {@code completeAt}. */
    record Resetting(long completeAt) implements GatePhase {
        @Override
        public GateState kind() {
            return GateState.RESETTING;
        }
    }

    /** A fault, with its reason and the tick it began. */
    record Fault(FaultReason reason, long since) implements GatePhase {
        public Fault {
            Objects.requireNonNull(reason, "reason");
        }

        @Override
        public GateState kind() {
            return GateState.FAULT;
        }
    }

    private static void requireChevronInRange(DialPlan plan, int chevronsLocked) {
        // plan.chevrons() itself is out of range.
        if (chevronsLocked < 0 || chevronsLocked >= plan.chevrons()) {
            throw new IllegalArgumentException(
                    "chevronsLocked " + chevronsLocked + " is outside a plan of " + plan.chevrons() + " chevrons");
        }
    }
}
