package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionPolicy;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure, side-effect-free lifecycle for one stargate: {@code (phase, event) → (phase', effects)}.
 * No Minecraft types, no clock, no I/O — the adapter reads the world into events, runs the effects,
 * and keeps a {@link GatePhase} per stargate.
 *
 * <p>{@link GateEvent.DialAccepted} drives the dialler ({@code Dialing} → {@code Locking} →
 * {@code Establishing}); {@link GateEvent.IncomingDial} drives the receiver ({@code Incoming}). Both
 * converge on {@link GateEvent.WormholeEstablished} → {@code Connected}.</p>
 */
public final class GateStateMachine {

    /** Ticks a manual dial may sit idle before it is abandoned. */
    public static final int COMPUTER_IDLE_TICKS = 1200;

    /** Ticks between a manual chevron lock request and the lock itself. */
    public static final int MANUAL_LOCK_TICKS = 12;

    /** Ticks a manually locked symbol settles before the ring is at rest again. */
    public static final int MANUAL_SETTLE_TICKS = 22;

    /** Settle ticks after manually locking the point of origin. */
    public static final int MANUAL_SETTLE_FINAL_TICKS = 32;

    private final GateTimings timings;
    private final ConnectionPolicy policy;

    /** The lock pace (steady by default) used to time the DHD-driven chevron locks. */
    private final LockPace pace;

    /**
     * Without a pace, DHD locks use LockPace.STEADY.
     */
    public GateStateMachine(final GateTimings timings, final ConnectionPolicy policy) {
        this(timings, policy, LockPace.STEADY);
    }

    public GateStateMachine(final GateTimings timings, final ConnectionPolicy policy, final LockPace pace) {
        this.timings = Objects.requireNonNull(timings, "timings");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.pace = Objects.requireNonNull(pace, "pace");
    }

    /// The transition function: from `phase`, `event` moves the gate.
    public TransitionResult apply(final GatePhase phase, final GateEvent event) {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(event, "event");

        // Recovery, faults and structure loss outrank the per-phase handlers.
        if (event instanceof GateEvent.Recovered) {
            // Recovery leaves every phase except IDLE, including Fault, and releases with
            // ENDPOINT_LOST. From IDLE it has no effect.
            return phase.kind() == GateState.IDLE
                    ? TransitionResult.UNCHANGED
                    : new TransitionResult.Transitioned(
                    GatePhase.IDLE, List.of(new GateEffect.ReleaseConnections(CloseReason.ENDPOINT_LOST)));
        }
        if (event instanceof final GateEvent.FaultDetected fault) {
            // A second fault is rejected so the first reason and time are kept.
            return phase instanceof GatePhase.Fault
                    ? TransitionResult.REJECTED
                    : new TransitionResult.Transitioned(
                    new GatePhase.Fault(fault.reason(), fault.now()),
                    List.of(new GateEffect.ReleaseConnections(CloseReason.FAULT)));
        }
        // This is handled before the phase handlers. Idle, Closing, Resetting and Fault come back
        // UNCHANGED.
        if (event instanceof final GateEvent.StructureInvalidated invalidated) {
            return structureInvalidated(phase, invalidated.now());
        }

        if (phase instanceof GatePhase.Idle) return fromIdle(event);
        if (phase instanceof final GatePhase.Encoding encoding) return fromEncoding(encoding, event);
        if (phase instanceof final GatePhase.Manual manual) return fromManual(manual, event);
        if (phase instanceof final GatePhase.Dialing dialing) return fromDialing(dialing, event);
        if (phase instanceof final GatePhase.Locking locking) return fromLocking(locking, event);
        if (phase instanceof final GatePhase.Establishing establishing)
            return fromEstablishing(establishing, event);
        if (phase instanceof final GatePhase.Incoming incoming) return fromIncoming(incoming, event);
        if (phase instanceof final GatePhase.Connected connected) return fromConnected(connected, event);
        if (phase instanceof final GatePhase.Closing closing) return fromClosing(closing, event);
        if (phase instanceof final GatePhase.Resetting resetting) return fromResetting(resetting, event);
        if (phase instanceof GatePhase.Fault) return fromFault(event);
        throw new IllegalStateException("unhandled phase " + phase);
    }

    /// IDLE — a dial, a typed symbol, a manual ring turn or lock, or an incoming wormhole starts the gate.
    private TransitionResult fromIdle(final GateEvent event) {
        if (event instanceof final GateEvent.DialAccepted accepted) {
            // Claim the destination first, then start locking.
            return new TransitionResult.Transitioned(
                    new GatePhase.Dialing(accepted.plan(), 0, accepted.now() + timings.symbolTicks()),
                    List.of(new GateEffect.ClaimDestination(accepted.plan())));
        }
        if (event instanceof final GateEvent.SymbolEncoded encoded) {
            // The first typed symbol starts encoding; its lock follows after the paced delay.
            final var first = pace.ticks(0, 0, encoded.lockTicks(), timings.dhdLockTicks());
            return new TransitionResult.Transitioned(new GatePhase.Encoding(
                    List.of(encoded.symbol()), 0, encoded.now() + first,
                    encoded.now() + timings.dhdIdleTicks(), Optional.empty(), encoded.lockTicks(),
                    false, encoded.now()));
        }
        if (event instanceof final GateEvent.RingTurnRequested turn) {
            return turned(List.of(), turn);
        }
        if (event instanceof final GateEvent.ChevronLockRequested lock) {
            return lockStarted(List.of(), lock);
        }
        if (event instanceof final GateEvent.IncomingDial incoming) {
            return new TransitionResult.Transitioned(incoming(incoming));
        }
        if (event instanceof GateEvent.Tick) {
            return TransitionResult.UNCHANGED;
        }
        return TransitionResult.REJECTED;
    }

    /// MANUAL — the ring is turned and chevrons are locked by hand. An idle manual dial is abandoned
    /// {@value #COMPUTER_IDLE_TICKS} ticks after its last action.
    private TransitionResult fromManual(final GatePhase.Manual phase, final GateEvent event) {
        if (event instanceof final GateEvent.Tick tick) {
            final var now = tick.now();
            // The order of these checks matters. A finished turn with lockAfter sets pending to
            // top, so the pending branch only runs on a later tick and never in the same tick as
            // the stop.
            if (phase.turning()) {
                if (now < phase.turnStop()) return TransitionResult.UNCHANGED;
                // Stopped: either start the requested chevron lock or come to rest.
                return phase.lockAfter()
                        ? new TransitionResult.Transitioned(new GatePhase.Manual(phase.symbols(),
                        phase.top(), phase.clockwise(), phase.turnStop(), false, phase.top(),
                        now + MANUAL_LOCK_TICKS, false, phase.engageAfter(),
                        now + MANUAL_LOCK_TICKS + COMPUTER_IDLE_TICKS))
                        : new TransitionResult.Transitioned(new GatePhase.Manual(phase.symbols(),
                        phase.top(), phase.clockwise(), phase.turnStop(), false, -1,
                        Long.MIN_VALUE, false, false, now + COMPUTER_IDLE_TICKS));
            }
            if (phase.pending() >= 0) {
                if (now < phase.lockAt()) return TransitionResult.UNCHANGED;
                // The pending symbol locks and the ring settles.
                final var symbols = new ArrayList<>(phase.symbols()); symbols.add(phase.pending());
                // The point of origin settles longer than the other symbols.
                var settle = phase.pending() == GlyphSet.MILKY_WAY.pointOfOrigin()
                        ? MANUAL_SETTLE_FINAL_TICKS : MANUAL_SETTLE_TICKS;
                final long settled = now + settle;
                // Pending -2 is neither a symbol (the branch above needs pending >= 0) nor the
                // at-rest -1. lockAt carries the end of the settle. Example: an ordinary symbol
                // locked at tick 500 settles at 522 and is abandoned at 1722.
                return new TransitionResult.Transitioned(new GatePhase.Manual(symbols,
                        phase.top(), phase.clockwise(), phase.turnStop(), false, -2,
                        settled, false, phase.engageAfter(), settled + COMPUTER_IDLE_TICKS));
            }
            if (phase.settling()) {
                if (now < phase.lockAt()) return TransitionResult.UNCHANGED;
                // The settle has played out: the ring is at rest again.
                return new TransitionResult.Transitioned(new GatePhase.Manual(phase.symbols(),
                        phase.top(), phase.clockwise(), phase.turnStop(), false, -1,
                        Long.MIN_VALUE, false, phase.engageAfter(), now + COMPUTER_IDLE_TICKS));
            }
            // At rest: abandon the dial once the idle window has run out.
            return now < phase.abandonAt() ? TransitionResult.UNCHANGED : abandoned(now);
        }
        if (event instanceof final GateEvent.RingTurnRequested turn) {
            return phase.atRest() ? turned(phase.symbols(), turn) : TransitionResult.REJECTED;
        }
        if (event instanceof final GateEvent.ChevronLockRequested lock) {
            return phase.atRest() ? lockStarted(phase.symbols(), lock) : TransitionResult.REJECTED;
        }
        if (event instanceof final GateEvent.DialAccepted accepted) {
            // Only the address locked by hand may be dialled.
            if (!phase.atRest() || !accepted.plan().sequence().equals(phase.symbols())) {
                return TransitionResult.REJECTED;
            }
            // Only ReserveDestination is emitted here. Unlike a dial from Idle, no
            // ClaimDestination is issued.
            return reachOut(accepted.plan(), accepted.now());
        }
        if (event instanceof final GateEvent.IncomingDial incoming) {
            return givenWay(incoming);
        }
        if (event instanceof final GateEvent.AbortRequested abort) {
            return abandoned(abort.now());
        }
        if (event instanceof final GateEvent.DialFailed failed) {
            return giveUp(failed.now(), failed.reason(), CloseReason.ABORTED);
        }
        return TransitionResult.REJECTED;
    }

    private TransitionResult turned(final List<Integer> symbols, final GateEvent.RingTurnRequested turn) {
        // A turn that locks afterwards obeys the same nine-symbol cap as a plain lock.
        if (turn.lockAfter() && symbols.size() >= 9) return TransitionResult.REJECTED;
        // Clamping stops a negative turn length from putting the stop before now. The turn then
        // ends on the first tick at or after now.
        final var stop = turn.now() + Math.max(0, turn.ticks());
        // engageAfter only holds if lockAfter is also set, because a dial can only engage after a
        // lock.
        return new TransitionResult.Transitioned(new GatePhase.Manual(symbols, turn.symbol(),
                turn.clockwise(), stop, true, -1, Long.MIN_VALUE, turn.lockAfter(),
                turn.lockAfter() && turn.engageAfter(), stop + COMPUTER_IDLE_TICKS));
    }

    /// A chevron lock without a ring turn; at most nine symbols are locked by hand.
    private TransitionResult lockStarted(final List<Integer> symbols, final GateEvent.ChevronLockRequested lock) {
        // At most nine symbols can be locked by hand, against eight typed on the DHD.
        if (symbols.size() >= 9) return TransitionResult.REJECTED;
        final var at = lock.now() + MANUAL_LOCK_TICKS;
        // A lock without a turn stores turnStop as now, pending as the symbol and lockAt as now +
        // 12. Clockwise, lockAfter and engageAfter all start false. Example: a request at tick 100
        // locks at 112, and the dial is abandoned at 1312 if nothing else happens.
        return new TransitionResult.Transitioned(new GatePhase.Manual(symbols, lock.symbol(), false,
                lock.now(), false, lock.symbol(), at, false, false, at + COMPUTER_IDLE_TICKS));
    }

    /// DIALING — the ring spins to the next symbol.
    private TransitionResult fromDialing(final GatePhase.Dialing phase, final GateEvent event) {
        if (event instanceof final GateEvent.Tick tick) {
            if (tick.now() < phase.nextSymbolAt()) {
                return TransitionResult.UNCHANGED;
            }
            // The chevron count is unchanged here and only goes up when the lock completes.
            return new TransitionResult.Transitioned(
                    new GatePhase.Locking(phase.plan(), phase.chevronsLocked(), tick.now() + timings.lockTicks()));
        }
        if (event instanceof final GateEvent.AbortRequested abort) {
            return abandoned(abort.now());
        }
        if (event instanceof final GateEvent.IncomingDial incoming) {
            return givenWay(incoming);
        }
        if (event instanceof final GateEvent.DialFailed failed) {
            return giveUp(failed.now(), failed.reason(), CloseReason.ABORTED);
        }
        return TransitionResult.REJECTED;
    }

    /// LOCKING — a chevron locks, then the next symbol spins, until every chevron is locked.
    private TransitionResult fromLocking(final GatePhase.Locking phase, final GateEvent event) {
        if (event instanceof final GateEvent.Tick tick) {
            if (tick.now() < phase.lockCompleteAt()) {
                return TransitionResult.UNCHANGED;
            }
            final var locked = phase.chevronsLocked() + 1;
            // Example: with a 7-chevron plan, locks 1 to 6 go back to Dialing and the 7th moves on
            // to Establishing.
            if (locked < phase.plan().chevrons()) {
                return new TransitionResult.Transitioned(
                        new GatePhase.Dialing(phase.plan(), locked, tick.now() + timings.symbolTicks()));
            }
            // All chevrons locked: reserve the destination and wait for the wormhole.
            return new TransitionResult.Transitioned(
                    new GatePhase.Establishing(phase.plan(), tick.now() + timings.establishTimeoutTicks()),
                    List.of(new GateEffect.ReserveDestination(phase.plan())));
        }
        if (event instanceof final GateEvent.AbortRequested abort) {
            return abandoned(abort.now());
        }
        if (event instanceof final GateEvent.IncomingDial incoming) {
            return givenWay(incoming);
        }
        if (event instanceof final GateEvent.DialFailed failed) {
            return giveUp(failed.now(), failed.reason(), CloseReason.ABORTED);
        }
        return TransitionResult.REJECTED;
    }

    /// ENCODING — symbols typed on the DHD lock one by one; the gate reaches out once every chevron is
    /// locked and the dial is engaged.
    private TransitionResult fromEncoding(final GatePhase.Encoding phase, final GateEvent event) {
        if (event instanceof final GateEvent.SymbolEncoded encoded) {
            // Symbols are only typed before a plan is accepted, up to eight of them.
            if (phase.plan().isPresent() || phase.symbols().size() >= 8) {
                return TransitionResult.REJECTED;
            }
            final var symbols = new ArrayList<>(phase.symbols());
            symbols.add(encoded.symbol());
            // A typed symbol renews the idle window, and queueLock keeps any lock already queued.
            // Length 0 is passed because symbols are only accepted while no plan is present.
            return new TransitionResult.Transitioned(new GatePhase.Encoding(symbols, phase.chevronsLocked(),
                    queueLock(phase, encoded.now(), 0), encoded.now() + timings.dhdIdleTicks(),
                    Optional.empty(), phase.lockTicks(), false, queuedFrom(phase, encoded.now())));
        }
        if (event instanceof final GateEvent.DialAccepted accepted) {
            // The accepted address must be the one typed so far.
            if (phase.plan().isPresent()
                    || !accepted.plan().address().symbols().equals(phase.symbols())) {
                return TransitionResult.REJECTED;
            }
            // Accepting the plan renews the idle window. The engaged flag comes from the
            // initiator, so a self-engaging dial reaches out as soon as the last chevron locks.
            return new TransitionResult.Transitioned(new GatePhase.Encoding(phase.symbols(),
                    phase.chevronsLocked(), queueLock(phase, accepted.now(), accepted.plan().chevrons()),
                    accepted.now() + timings.dhdIdleTicks(), Optional.of(accepted.plan()),
                    phase.lockTicks(), accepted.plan().initiator().engagesItself(), queuedFrom(phase, accepted.now())),
                    List.of(new GateEffect.ClaimDestination(accepted.plan())));
        }
        if (event instanceof final GateEvent.IncomingDial incoming) {
            return givenWay(incoming);
        }
        if (event instanceof final GateEvent.Engaged engaged) {
            if (phase.plan().isEmpty() || phase.engaged()) {
                return TransitionResult.REJECTED;
            }
            // All chevrons are already locked, so engaging reaches out at once. Otherwise the
            // engagement is only recorded.
            if (phase.chevronsLocked() == phase.target()) {
                return reachOut(phase.plan().get(), engaged.now()); // complete and engaged: reach out
            }
            // Not every chevron is locked yet: remember the engagement.
            return new TransitionResult.Transitioned(new GatePhase.Encoding(phase.symbols(),
                    phase.chevronsLocked(), phase.nextLockAt(), phase.abandonAt(), phase.plan(),
                    phase.lockTicks(), true, phase.lockFrom()));
        }
        if (event instanceof final GateEvent.LockLost lost) {
            // A chevron drops; it relocks no earlier than the lock already queued.
            if (phase.chevronsLocked() <= 0) {
                return TransitionResult.REJECTED;
            }
            // The relock waits at least one tick and never comes before a lock that is already
            // queued. Example: nextLockAt 150, lost at 140 with relockTicks 0 gives max(150, 141)
            // = 150.
            final var relock = Math.max(phase.nextLockAt(),
                    lost.now() + Math.max(1, lost.relockTicks()));
            return new TransitionResult.Transitioned(new GatePhase.Encoding(phase.symbols(),
                    phase.chevronsLocked() - 1, relock, Math.max(phase.abandonAt(), relock),
                    phase.plan(), phase.lockTicks(), phase.engaged(), lost.now()));
        }
        if (event instanceof final GateEvent.Tick tick) {
            if (phase.chevronsLocked() < phase.target()) {
                if (tick.now() < phase.nextLockAt()) return TransitionResult.UNCHANGED;
                final var locked = phase.chevronsLocked() + 1;
                // Reaching out here needs a plan and an earlier Engaged event. Otherwise the count
                // is stored, and a later Engaged event reaches out through the chevronsLocked ==
                // target() check.
                if (phase.plan().isPresent() && locked == phase.target() && phase.engaged()) {
                    // Complete and engaged: reach out.
                    return reachOut(phase.plan().get(), tick.now());
                }
                // Schedule the next lock after a rest and the paced lock time.
                final var length = phase.plan().map(DialPlan::chevrons).orElse(0);
                // Example: at tick 200, a rest of 4 and a paced lock of 20 put the next lock at
                // 224.
                final var next = tick.now() + pace.rest(phase.lockTicks())
                        + pace.ticks(locked, length, phase.lockTicks(), timings.dhdLockTicks());
                return new TransitionResult.Transitioned(new GatePhase.Encoding(phase.symbols(), locked,
                        next, phase.abandonAt(), phase.plan(), phase.lockTicks(),
                        phase.engaged(), tick.now()));
            }
            // abandonAt is only checked once every targeted chevron is locked. While locks are
            // still due, the idle window cannot end the dial.
            if (tick.now() >= phase.abandonAt()) {
                // Every chevron locked but the dial never went on: abandon it.
                return abandoned(tick.now());
            }
            return TransitionResult.UNCHANGED;
        }
        if (event instanceof final GateEvent.AbortRequested abort) {
            return abandoned(abort.now());
        }
        if (event instanceof final GateEvent.DialFailed failed) {
            return giveUp(failed.now(), failed.reason(), CloseReason.ABORTED);
        }
        return TransitionResult.REJECTED;
    }

    /// Reserve the destination and wait for the wormhole until the establish timeout.
    private TransitionResult reachOut(final DialPlan plan, final long now) {
        return new TransitionResult.Transitioned(
                new GatePhase.Establishing(plan, now + timings.establishTimeoutTicks()),
                List.of(new GateEffect.ReserveDestination(plan)));
    }

    /// While a lock is still queued, its start time is kept; otherwise the new lock starts now.
    private static long queuedFrom(final GatePhase.Encoding phase, final long now) {
        // This keeps lockFrom and nextLockAt in step: both keep their values while a lock is still
        // due and restart from now otherwise.
        return phase.chevronsLocked() < phase.target() ? phase.lockFrom() : now;
    }

    private long queueLock(final GatePhase.Encoding phase, final long now, final int length) {
        return phase.chevronsLocked() < phase.target()
                ? phase.nextLockAt()                                   // a lock is already queued
                : now + pace.ticks(phase.chevronsLocked(), length, phase.lockTicks(),
                timings.dhdLockTicks());
    }

    /// ESTABLISHING — the destination is reserved; wait for the wormhole or time out.
    private TransitionResult fromEstablishing(final GatePhase.Establishing phase, final GateEvent event) {
        if (event instanceof final GateEvent.WormholeEstablished established) {
            // Only the outgoing side passes the plan's chevron count to Connected.
            return new TransitionResult.Transitioned(new GatePhase.Connected(
                    established.connection(), ConnectionRole.OUTGOING,
                    established.now(), established.expiresAt(), phase.plan().chevrons()));
        }
        if (event instanceof final GateEvent.Tick tick) {
            if (tick.now() < phase.timeoutAt()) return TransitionResult.UNCHANGED;
            // Nothing answered in time.
            return giveUp(tick.now(), DialFailure.DESTINATION_UNAVAILABLE, CloseReason.TIMED_OUT);
        }
        if (event instanceof final GateEvent.DialFailed failed) {
            return giveUp(failed.now(), failed.reason(), CloseReason.ABORTED);
        }
        // CloseRequested is mapped to a failure by failureFor, and its own reason is still used
        // for the release.
        if (event instanceof final GateEvent.CloseRequested close) {
            // No wormhole was opened yet, so a close is reported as a failed dial.
            return giveUp(close.now(), failureFor(close.reason()), close.reason());
        }
        if (event instanceof final GateEvent.AbortRequested abort) {
            // An abort releases and cools down without reporting a failure.
            return new TransitionResult.Transitioned(resetting(abort.now()),
                    List.of(new GateEffect.ReleaseConnections(CloseReason.ABORTED)));
        }
        return TransitionResult.REJECTED;
    }

    /// Maps the reason a pending dial was closed to the failure reported for it.
    private static DialFailure failureFor(final CloseReason reason) {
        // Any reason not listed becomes DESTINATION_UNAVAILABLE.
        return switch (reason) {
            case EXIT_OBSTRUCTED -> DialFailure.DESTINATION_OBSTRUCTED;
            case STRUCTURE_INCOMPLETE -> DialFailure.STRUCTURE_INCOMPLETE;
            case ENDPOINT_DESTROYED, ENDPOINT_LOST, FAULT -> DialFailure.DESTINATION_LOST;
            case POWER_LOST -> DialFailure.INSUFFICIENT_POWER;
            case BANNED -> DialFailure.BANNED;
            default -> DialFailure.DESTINATION_UNAVAILABLE;
        };
    }

    /// INCOMING — the receiver window: opened by a {@link GateEvent.IncomingDial}, left by an established
    /// wormhole, a close, the timeout or an abort.
    private TransitionResult fromIncoming(final GatePhase.Incoming phase, final GateEvent event) {
        if (event instanceof final GateEvent.IncomingDial incoming) {
            // Only updates for the same connection are accepted.
            if (!incoming.connection().equals(phase.connection())) return TransitionResult.REJECTED;
            // The cut-off mark only survives while the dialler is still waiting. Comparing with
            // the current phase turns a repeated identical update into UNCHANGED.
            final var next = incoming(incoming, phase.cutOff() && incoming.waiting());
            if (next.equals(phase)) return TransitionResult.UNCHANGED;
            // A cut-off dial that stops waiting is reported as interrupted by the incoming wormhole.
            return phase.cutOff() && !incoming.waiting()
                    ? new TransitionResult.Transitioned(next,
                    List.of(new GateEffect.ReportFailure(DialFailure.INCOMING_WORMHOLE)))
                    : new TransitionResult.Transitioned(next);
        }
        if (event instanceof final GateEvent.WormholeEstablished established) {
            return new TransitionResult.Transitioned(new GatePhase.Connected(
                    established.connection(), ConnectionRole.INCOMING,
                    established.now(), established.expiresAt()));
        }
        if (event instanceof final GateEvent.Tick tick) {
            return tick.now() < phase.timeoutAt()
                    ? TransitionResult.UNCHANGED
                    : released(GatePhase.IDLE, CloseReason.TIMED_OUT);
        }
        if (event instanceof final GateEvent.CloseRequested close) {
            return released(GatePhase.IDLE, close.reason());
        }
        if (event instanceof GateEvent.AbortRequested) {
            return released(GatePhase.IDLE, CloseReason.ABORTED);
        }
        return TransitionResult.REJECTED;
    }

    /// CONNECTED — a standing wormhole until it is closed or reaches its maximum duration.
    private TransitionResult fromConnected(final GatePhase.Connected phase, final GateEvent event) {
        if (event instanceof final GateEvent.CloseRequested close) {
            return closing(phase, close.reason(), close.now());
        }
        if (event instanceof final GateEvent.AbortRequested abort) {
            // An abort of a standing wormhole is released as REQUESTED, not ABORTED.
            return closing(phase, CloseReason.REQUESTED, abort.now());
        }
        if (event instanceof final GateEvent.Tick tick) {
            return tick.now() < phase.expiresAt()
                    ? TransitionResult.UNCHANGED
                    : closing(phase, CloseReason.MAX_DURATION, tick.now());
        }
        return TransitionResult.REJECTED;
    }

    /// CLOSING → IDLE. Repeated close or abort requests change nothing.
    private TransitionResult fromClosing(final GatePhase.Closing phase, final GateEvent event) {
        // The release was already emitted when Closing began, so returning to IDLE emits nothing.
        if (event instanceof final GateEvent.Tick tick) {
            return tick.now() < phase.completeAt()
                    ? TransitionResult.UNCHANGED
                    : new TransitionResult.Transitioned(GatePhase.IDLE);
        }
        if (event instanceof GateEvent.CloseRequested || event instanceof GateEvent.AbortRequested) {
            return TransitionResult.UNCHANGED;
        }
        return TransitionResult.REJECTED;
    }

    /// RESETTING → IDLE once the cooldown clock elapses.
    private TransitionResult fromResetting(final GatePhase.Resetting phase, final GateEvent event) {
        if (event instanceof final GateEvent.Tick tick) {
            return tick.now() < phase.completeAt()
                    ? TransitionResult.UNCHANGED
                    : new TransitionResult.Transitioned(GatePhase.IDLE);
        }
        return TransitionResult.REJECTED;
    }

    /// FAULT — the gate refuses everything until it is reset. Ticks are ignored.
    private TransitionResult fromFault(final GateEvent event) {
        // Only Reset or Recovered, which apply handles first, leave Fault.
        if (event instanceof GateEvent.Reset) {
            return new TransitionResult.Transitioned(GatePhase.IDLE);
        }
        if (event instanceof GateEvent.Tick) {
            return TransitionResult.UNCHANGED;
        }
        return TransitionResult.REJECTED;
    }

    /// The gate structure became incomplete: close a wormhole, release an incoming one, or fail a dial.
    private TransitionResult structureInvalidated(final GatePhase phase, final long now) {
        if (phase instanceof final GatePhase.Connected connected) {
            return closing(connected, CloseReason.STRUCTURE_INCOMPLETE, now);
        }
        if (phase instanceof GatePhase.Incoming) {
            return released(GatePhase.IDLE, CloseReason.STRUCTURE_INCOMPLETE);
        }
        if (phase instanceof GatePhase.Dialing || phase instanceof GatePhase.Locking
                || phase instanceof GatePhase.Establishing || phase instanceof GatePhase.Encoding || phase instanceof GatePhase.Manual) {
            return giveUp(now, DialFailure.STRUCTURE_INCOMPLETE, CloseReason.STRUCTURE_INCOMPLETE);
        }
        return TransitionResult.UNCHANGED;
    }

    private TransitionResult closing(final GatePhase.Connected phase, final CloseReason reason, final long now) {
        // Closing keeps the connection and chevron count and finishes after the policy's close
        // ticks.
        return new TransitionResult.Transitioned(
                new GatePhase.Closing(phase.connection(), reason, now + policy.closeTicks(), phase.chevrons()),
                List.of(new GateEffect.ReleaseConnections(reason)));
    }

    /// A failed attempt: report the why, release whatever was claimed/reserved/held, cool down.
    private TransitionResult giveUp(final long now, final DialFailure failure, final CloseReason reason) {
        // The failure is reported before anything is released.
        return new TransitionResult.Transitioned(resetting(now),
                List.of(new GateEffect.ReportFailure(failure), new GateEffect.ReleaseConnections(reason)));
    }

    private GatePhase.Incoming incoming(final GateEvent.IncomingDial incoming) {
        return incoming(incoming, false);
    }

    private GatePhase.Incoming incoming(final GateEvent.IncomingDial incoming, final boolean cutOff) {
        // A waiting dialler never times out the receiver window.
        final var timeoutAt = incoming.waiting() ? Long.MAX_VALUE
                : incoming.now() + policy.incomingTimeoutTicks();
        return new GatePhase.Incoming(incoming.connection(), timeoutAt, incoming.chevrons(), incoming.length(), cutOff);
    }

    /// An incoming wormhole interrupts the local dial. While the dialler is still waiting the dial is only
    /// marked as cut off; otherwise the interruption is reported right away.
    private TransitionResult givenWay(final GateEvent.IncomingDial incoming) {
        // A waiting dialler only marks the dial as cut off, and the report is sent once it stops
        // waiting.
        return incoming.waiting()
                ? new TransitionResult.Transitioned(incoming(incoming, true))
                : new TransitionResult.Transitioned(incoming(incoming),
                java.util.List.of(new GateEffect.ReportFailure(DialFailure.INCOMING_WORMHOLE)));
    }

    /// Abort or watchdog: close what may be open, release what is held, cool down.
    private TransitionResult abandoned(final long now) {
        return new TransitionResult.Transitioned(resetting(now),
                List.of(new GateEffect.ReleaseConnections(CloseReason.ABORTED)));
    }

    private TransitionResult released(final GatePhase next, final CloseReason reason) {
        return new TransitionResult.Transitioned(next, List.of(new GateEffect.ReleaseConnections(reason)));
    }

    private GatePhase.Resetting resetting(final long now) {
        // Every failed or abandoned attempt cools down for resetTicks before going back to IDLE.
        return new GatePhase.Resetting(now + timings.resetTicks());
    }
}
