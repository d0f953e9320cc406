package io.github.branelia.lantea.core.connection;

import io.github.branelia.lantea.core.id.GateId;

import java.util.Objects;
import java.util.UUID;

/**
 * One wormhole, directed.
 *
 * <p>This is a pure value: every change produces a successor.
 */
public record GateConnection(
        ConnectionId id,
        GateId source,
        GateId destination,
        ConnectionState state,
        long reservedAt,
        /** Server tick at which the wormhole is usable. */
        long openAt,
        /** Server tick after which it closes on its own. */
        long expiresAt,
        /** Whether the wormhole is stabilised, which affects its maximum duration. */
        boolean stabilised,
        /** Whether this dial was rerouted. */
        boolean rerouted) {

    public GateConnection {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(state, "state");
        // Neither end may equal the other, so a connection cannot run from BEYOND to BEYOND.
        if (source.equals(destination)) {
            throw new IllegalArgumentException("a gate cannot connect to itself");
        }
    }

    /**
     * Start holding a wormhole open.
     *
     * <p>The open and expiry ticks derive from the caller's clock.
     */
    public static GateConnection reserved(ConnectionId id, GateId source, GateId destination, long now, ConnectionPolicy policy) {
        return reserved(id, source, destination, now, policy, false);
    }

    public static GateConnection reserved(
            ConnectionId id, GateId source, GateId destination, long now, ConnectionPolicy policy, boolean stabilised) {
        return reserved(id, source, destination, now, policy, stabilised, false);
    }

    public static GateConnection reserved(
            ConnectionId id,
            GateId source,
            GateId destination,
            long now,
            ConnectionPolicy policy,
            boolean stabilised,
            boolean rerouted) {
        // The expiry counts from openAt, not from now. With now 100, 40 establish ticks and a
        // 600-tick maximum, this gives openAt 140 and expiresAt 740.
        long openAt = now + policy.establishTicks();
        return new GateConnection(
                id,
                source,
                destination,
                ConnectionState.RESERVED,
                now,
                openAt,
                openAt + WormholeStability.maxDurationTicks(policy.maxDurationTicks(), stabilised),
                stabilised,
                rerouted);
    }

    /**
     * A dial held reserved with no clock yet: its open and expiry ticks are {@link Long#MAX_VALUE}
     * until {@link #armed} gives it one.
     */
    public static GateConnection pending(
            ConnectionId id, GateId source, GateId destination, long now, boolean stabilised, boolean rerouted) {
        // Long.MAX_VALUE in openAt is the mark isPending tests for, so a pending dial must never
        // be given a real open tick here.
        return new GateConnection(
                id, source, destination, ConnectionState.RESERVED, now, Long.MAX_VALUE, Long.MAX_VALUE, stabilised, rerouted);
    }

    /** Whether this dial is still reserved without a clock. */
    public boolean isPending() {
        // The state is checked too: opened() keeps the ticks, so an opened connection with no
        // clock is not pending.
        return state == ConnectionState.RESERVED && openAt == Long.MAX_VALUE;
    }

    /**
     * The dial {@link #pending} left waiting, given a clock.
     *
     * <p>The open and expire ticks are computed from {@code now}, while the reservation tick is kept.
     */
    public GateConnection armed(long now, ConnectionPolicy policy) {
        // Only the ticks are taken from this; reservedAt stays the tick at which the dial was
        // first held.
        GateConnection timed = reserved(id, source, destination, now, policy, stabilised, rerouted);
        return new GateConnection(
                id, source, destination, ConnectionState.RESERVED, reservedAt, timed.openAt(), timed.expiresAt(), stabilised, rerouted);
    }

    /**
     * The fixed gate id standing for an end that is no real gate.
     */
    public static final GateId BEYOND = new GateId(new UUID(0L, 0L));

    /**
     * A connection arriving from {@link #BEYOND}, reserved with no clock yet.
     */
    public static GateConnection fromBeyond(ConnectionId id, GateId destination, long now) {
        // This matches isPending until reachedFromBeyond gives it a clock.
        return new GateConnection(
                id, BEYOND, destination, ConnectionState.RESERVED, now, Long.MAX_VALUE, Long.MAX_VALUE, false, false);
    }

    /**
     * The connection from {@link #BEYOND}, given a clock.
     *
     * <p>Takes the hold rather than reading it off the policy.
     */
    public GateConnection reachedFromBeyond(long now, ConnectionPolicy policy, long heldTicks) {
        // The hold must be at least one tick.
        if (heldTicks <= 0) {
            throw new IllegalArgumentException("heldTicks must be positive, got " + heldTicks);
        }
        long open = now + policy.establishTicks();
        // The expiry is openAt plus the given hold, with no stability adjustment. The connection
        // is always unstabilised and not rerouted.
        return new GateConnection(id, source, destination, ConnectionState.RESERVED, reservedAt, open, open + heldTicks, false, false);
    }

    public boolean isFromBeyond() {
        return source.equals(BEYOND);
    }

    /**
     * A connection from a real gate to {@link #BEYOND}, held open for {@code heldTicks}.
     */
    public static GateConnection toBeyond(ConnectionId id, GateId source, long now, ConnectionPolicy policy, long heldTicks) {
        if (heldTicks <= 0) {
            throw new IllegalArgumentException("heldTicks must be positive, got " + heldTicks);
        }
        long open = now + policy.establishTicks();
        // The reservation tick is now.
        return new GateConnection(id, source, BEYOND, ConnectionState.RESERVED, now, open, open + heldTicks, false, false);
    }

    /** Whether this connection leads to {@link #BEYOND}. */
    public boolean isToBeyond() {
        return destination.equals(BEYOND);
    }

    /**
     * Ticks and flags carry over unchanged, whatever the current state.
     */
    public GateConnection opened() {
        return new GateConnection(id, source, destination, ConnectionState.OPEN, reservedAt, openAt, expiresAt, stabilised, rerouted);
    }

    /** Whether this connection holds {@code gate} in either direction. */
    public boolean involves(GateId gate) {
        return source.equals(gate) || destination.equals(gate);
    }

    /** The end that is not {@code gate}. Only meaningful when {@link #involves} holds. */
    public GateId otherEnd(GateId gate) {
        // This returns source for any gate other than source, including one this connection does
        // not involve.
        return source.equals(gate) ? destination : source;
    }
}
