package io.github.branelia.lantea.server.connection;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.connection.ConnectionPolicy;
import io.github.branelia.lantea.core.connection.ConnectionState;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.connection.WormholeStability;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.dial.DialRoute;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.transit.IntergalacticTunnel;
import io.github.branelia.lantea.server.chunk.GateChunkLoader;
import io.github.branelia.lantea.server.energy.GatePower;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.pxy887.Spirits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Owns the live connections between gates: who may dial whom, how many links may stand at once,
 * when a link breaks and which gates hear about it.
 */
public final class ConnectionManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Supplier<ConnectionPolicy> policy;
    private final Function<GateId, Optional<GateController>> gates;
    private final GateChunkLoader chunks;
    private final GatePower power;

    /** Resolves where a dial plan actually leads. */
    private final BiFunction<GateId, DialPlan, DialRoute> routes;

    /**
     * Insertion order decides the tick order and which connection involving() finds first.
     */
    private final Map<ConnectionId, GateConnection> connections = new LinkedHashMap<>();

    /**
     * Dials whose destination gate was not loaded yet, with the connection id holding their chunks.
     *
     * <p>{@link #answerWaiting} claims the destination once it appears, or refuses the dial once the
     * wait runs out.
     */
    private final Map<GateId, Waiting> waiting = new LinkedHashMap<>();

    /** How long a dial waits for its destination to load, in ticks. */
    static final long LOAD_WAIT_TICKS = 70;

    /**
     * Keyed by source gate, so each gate has at most one waiting dial.
     */
    private record Waiting(GateId source, GateId destination, boolean rerouted, ConnectionId id, long until) {}

    /** Chevrons locked on a gate dialed from beyond, and the ticks between two of them. */
    static final int BEYOND_CHEVRONS = 7;
    static final long BEYOND_CHEVRON_TICKS = 30;

    /** Total ticks for a dial from beyond to lock all of its chevrons. */
    public static long beyondDialTicks() {
        // 7 × 30 = 210 ticks.
        return BEYOND_CHEVRONS * BEYOND_CHEVRON_TICKS;
    }

    /** How long each connection from beyond is held open, as asked by the far side. */
    private final Map<ConnectionId, Long> beyondHeld = new LinkedHashMap<>();

    /** Gates dialing out beyond right now, and how long they asked to hold the connection. */
    private final Map<GateId, Long> dialingBeyond = new LinkedHashMap<>();

    public ConnectionManager(
            Supplier<ConnectionPolicy> policy,
            Function<GateId, Optional<GateController>> gates,
            GateChunkLoader chunks
    ) {
        this(policy, gates, chunks, GatePower.UNLIMITED);
    }

    public ConnectionManager(
            Supplier<ConnectionPolicy> policy,
            Function<GateId, Optional<GateController>> gates,
            GateChunkLoader chunks,
            GatePower power
    ) {
        // Without a router, every dial goes where it was planned.
        this(policy, gates, chunks, power, ConnectionManager::asPlanned);
    }

    public ConnectionManager(
            Supplier<ConnectionPolicy> policy,
            Function<GateId, Optional<GateController>> gates,
            GateChunkLoader chunks,
            GatePower power,
            BiFunction<GateId, DialPlan, DialRoute> routes
    ) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.gates = Objects.requireNonNull(gates, "gates");
        this.chunks = Objects.requireNonNull(chunks, "chunks");
        this.power = Objects.requireNonNull(power, "power");
        this.routes = Objects.requireNonNull(routes, "routes");
    }

    /** Routes a dial to exactly the gate it names. */
    static DialRoute asPlanned(GateId source, DialPlan plan) {
        // An empty destination gives UNKNOWN_ADDRESS, and a gate naming itself gives SELF_DIAL. A
        // reached route is never marked rerouted.
        if (plan.destination().isEmpty()) return new DialRoute.Nowhere(DialFailure.UNKNOWN_ADDRESS);
        if (plan.destination().get().equals(source)) return new DialRoute.Nowhere(DialFailure.SELF_DIAL);
        return new DialRoute.Reached(plan.destination().get(), false);
    }

    public Collection<GateConnection> all() {
        // Callers get a copy, so later changes to the map do not show through.
        return List.copyOf(connections.values());
    }

    /** Whether this connection was rerouted by a failsafe. */
    public boolean rerouted(ConnectionId id) {
        GateConnection connection = connections.get(id);
        // Unknown ids report false.
        return connection != null && connection.rerouted();
    }

    /** Whether this connection reaches another galaxy. */
    public boolean intergalactic(ConnectionId id) {
        GateConnection connection = connections.get(id);
        return connection != null && power.otherGalaxy(connection.source(), connection.destination());
    }

    /** How long travel through this connection takes, stretched when it crosses galaxies. */
    public int travelTicks(ConnectionId id, int withinGalaxy) {
        // Travel is stretched only while the connection is known and crosses galaxies.
        return intergalactic(id) ? IntergalacticTunnel.ticks(withinGalaxy)
                : withinGalaxy;
    }

    public Optional<GateConnection> involving(GateId gate) {
        return connections.values().stream().filter(connection -> connection.involves(gate)).findFirst();
    }

    /**
     * Creates the connection for a completed dial, or refuses it.
     *
     * <p>A destination that is not loaded yet is waited on rather than refused.
     */
    public void reserve(GateId source, DialPlan plan, long now) {
        if (toBeyond(plan)) {
            reachBeyond(source, now);
            return;
        }
        // A connection claimed early by claimEarly is armed instead of creating a second one for
        // the same source.
        Optional<GateConnection> pending = connections.values().stream()
                .filter(connection -> connection.source().equals(source) && connection.isPending())
                .findFirst();
        if (pending.isPresent()) {
            arm(pending.get(), plan, now);
            return;
        }

        Optional<GateController> sourceController = gates.apply(source);
        if (sourceController.isEmpty() || !sourceController.get().structureAssembled()) {
            refuse(source, DialFailure.STRUCTURE_INCOMPLETE, now);
            return;
        }

        DialRoute route = routes.apply(source, plan);
        if (route instanceof DialRoute.Nowhere nowhere) {
            refuse(source, nowhere.failure(), now);
            return;
        }
        DialRoute.Reached reached = (DialRoute.Reached) route;
        GateId destination = reached.gate();
        if (reached.rerouted()) {
            LOGGER.info("Gate {} dialed a gate that is gone; failsafe reroute to gate {}", source, destination);
        }

        // The limit counts every connection in the map, including pending ones and those to or
        // from beyond.
        if (connections.size() >= policy.get().maxConcurrent()) {
            refuse(source, DialFailure.TOO_MANY_CONNECTIONS, now);
            return;
        }

        // Hold the chunks first, so the destination can load while the dial waits for it.
        ConnectionId id = ConnectionId.random();
        // Chunk holds are keyed by the connection id. Every refusal after this point must release
        // that id.
        chunks.holdPowerSources(id, source);
        chunks.hold(id, destination);

        Optional<GateController> target = gates.apply(destination);
        if (target.isEmpty()) {
            // The destination is not loaded yet; wait for it.
            waiting.put(source, new Waiting(source, destination, reached.rerouted(), id, now + LOAD_WAIT_TICKS));
            return;
        }

        claim(source, destination, reached.rerouted(), id, target.get(), now);
    }

    /** Claims a loaded destination for the dial, or refuses the dial if it is incomplete or busy. */
    private void claim(
            GateId source,
            GateId destination,
            boolean rerouted,
            ConnectionId id,
            GateController target,
            long now
    ) {
        // A dial that waited for its destination was not counted meanwhile, so the limit is
        // checked again here.
        if (connections.size() >= policy.get().maxConcurrent()) {
            chunks.release(id);
            refuse(source, DialFailure.TOO_MANY_CONNECTIONS, now);
            return;
        }

        if (!target.structureAssembled()) {
            // The chunks held in reserve under this id are released on every refusal path.
            chunks.release(id);
            refuse(source, DialFailure.STRUCTURE_INCOMPLETE, now);
            return;
        }

        if (!answers(destination, target)) {
            chunks.release(id);
            refuse(source, DialFailure.DESTINATION_BUSY, now);
            return;
        }

        // The destination's own outgoing dial is dropped before the connection exists. Otherwise
        // answers() would accept it, but the destination would still hold a connection of its own.
        giveWay(destination, target, now);

        GateConnection connection = GateConnection.reserved(
                id, source, destination, now, policy.get(), power.stabilised(source), rerouted
        );
        // The connection is stored before the destination hears of it. It is removed again if the
        // gate did not move to INCOMING.
        connections.put(connection.id(), connection);
        target.apply(new GateEvent.IncomingDial(connection.id(), now));
        // The gate may ignore the event, so its state is checked afterwards instead of being
        // assumed.
        if (target.state() != GateState.INCOMING) {
            // The destination did not take the incoming dial, so the connection must not stand.
            connections.remove(connection.id());
            chunks.release(id);
            refuse(source, DialFailure.DESTINATION_BUSY, now);
            return;
        }
        LOGGER.info("Gate {} reserved gate {} as connection {}", source, destination, connection.id());
    }

    /** Claims a local destination while the original dialer is still locking. */
    public void claimEarly(GateId source, DialPlan plan, long now) {
        // Each of these cases is left silently to the later reserve call, which refuses properly
        // if needed.
        if (toBeyond(plan)
                || involving(source).isPresent()
                || waiting.containsKey(source)
                || connections.size() >= policy.get().maxConcurrent()) {
            return;
        }
        Optional<GateController> sourceController = gates.apply(source);
        if (sourceController.isEmpty() || !sourceController.get().structureAssembled()) {
            return;
        }
        if (!(routes.apply(source, plan) instanceof DialRoute.Reached reached)) return;
        GateId destination = reached.gate();
        Optional<GateController> target = gates.apply(destination);
        if (target.isEmpty() || !target.get().structureAssembled() || !answers(destination, target.get())) {
            return;
        }

        ConnectionId id = ConnectionId.random();
        chunks.holdPowerSources(id, source);
        chunks.hold(id, destination);
        giveWay(destination, target.get(), now);
        GateConnection connection = GateConnection.pending(
                id, source, destination, now, power.stabilised(source), reached.rerouted()
        );
        connections.put(id, connection);
        int[] progress = progress(sourceController.get().phase());
        // The destination mirrors the source's current chevrons. keepUp repeats this every tick
        // until arm sends the completed dial.
        target.get().apply(new GateEvent.IncomingDial(id, now, progress[0], progress[1], true));
        if (target.get().state() != GateState.INCOMING) {
            connections.remove(id);
            chunks.release(id);
            return;
        }
        LOGGER.info("Gate {} claimed gate {} as connection {} while it dials", source, destination, id);
    }

    /** Answers a gate that has been dialed from beyond, or refuses to. */
    public Optional<ConnectionId> openFromBeyond(GateId destination, long heldTicks, long now) {
        if (connections.size() >= policy.get().maxConcurrent()) {
            return Optional.empty();
        }
        Optional<GateController> target = gates.apply(destination);
        // A gate dialed from beyond must be idle and part of no connection.
        if (target.isEmpty() || !target.get().structureAssembled() || target.get().state() != GateState.IDLE
                || involving(destination).isPresent()) {
            return Optional.empty();
        }

        ConnectionId id = ConnectionId.random();
        chunks.hold(id, destination);
        connections.put(id, GateConnection.fromBeyond(id, destination, now));
        beyondHeld.put(id, heldTicks);

        // A dial from beyond starts at 0 of BEYOND_CHEVRONS locked chevrons. tickFromBeyond then
        // advances it.
        target.get().apply(new GateEvent.IncomingDial(id, now, 0, BEYOND_CHEVRONS, true));
        if (target.get().state() != GateState.INCOMING) {
            connections.remove(id);
            beyondHeld.remove(id);
            chunks.release(id);
            return Optional.empty();
        }
        LOGGER.info("Gate {} is dialed from beyond as connection {}", destination, id);
        return Optional.of(id);
    }

    /** Closes a connection that leads to or comes from beyond. */
    public void closeFromBeyond(ConnectionId id, CloseReason reason, long now) {
        GateConnection connection = connections.get(id);
        // Only connections to or from beyond can be closed here. Unknown ids are ignored.
        if (connection == null || !connection.isFromBeyond() && !connection.isToBeyond()) {
            return;
        }
        close(connection, reason, now, null);
    }

    /** Dials out beyond this server, or refuses to. */
    public boolean dialBeyond(GateId source, GateAddress address, long heldTicks, long now) {
        Optional<GateController> gate = gates.apply(source);
        if (gate.isEmpty() || !gate.get().structureAssembled() || gate.get().state() != GateState.IDLE) {
            return false;
        }
        if (involving(source).isPresent() || waiting.containsKey(source)) {
            return false;
        }
        // Remembered before the dial is accepted, since the gate may refuse it inside the call.
        dialingBeyond.put(source, heldTicks);
        gate.get().apply(new GateEvent.DialAccepted(
                DialPlan.to(Optional.of(GateConnection.BEYOND), address, DialInitiator.COMMAND), now));
        // A gate still IDLE after the event did not accept the dial.
        if (gate.get().state() == GateState.IDLE) {
            // Refused before anything was claimed.
            dialingBeyond.remove(source);
            return false;
        }
        LOGGER.info("Gate {} dials beyond", source);
        return true;
    }

    /** Whether this plan reaches out beyond this server. */
    private static boolean toBeyond(DialPlan plan) {
        return plan.destination().filter(GateConnection.BEYOND::equals).isPresent();
    }

    private void reachBeyond(GateId source, long now) {
        // The hold asked for in dialBeyond, if the dial came from there.
        Long held = dialingBeyond.remove(source);
        Optional<GateController> gate = gates.apply(source);
        if (gate.isEmpty() || !gate.get().structureAssembled()) {
            refuse(source, DialFailure.STRUCTURE_INCOMPLETE, now);
            return;
        }
        if (connections.size() >= policy.get().maxConcurrent()) {
            refuse(source, DialFailure.TOO_MANY_CONNECTIONS, now);
            return;
        }

        ConnectionId id = ConnectionId.random();
        // Only the local gate's chunks are held, since there is no local destination.
        chunks.hold(id, source);
        // Without a requested hold, the policy's maximum duration applies.
        GateConnection connection = GateConnection.toBeyond(id, source, now, policy.get(),
                held == null ? policy.get().maxDurationTicks() : held);
        connections.put(id, connection);
        LOGGER.info("Gate {} reached out beyond as connection {}", source, id);
    }

    private void tickToBeyond(GateConnection connection, long now) {
        Optional<GateController> gate = gates.apply(connection.source());
        if (gate.isEmpty()) {
            close(connection, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        if (!gate.get().structureAssembled()) {
            close(connection, CloseReason.STRUCTURE_INCOMPLETE, now, null);
            return;
        }
        // After opening, no power is drawn and nothing else is driven here. Only a lost or broken
        // gate closes it.
        if (connection.state() != ConnectionState.RESERVED) {
            return; // once open there is nothing here to drive
        }
        // While reserved, the gate must still be establishing this dial.
        if (gate.get().state() != GateState.ESTABLISHING) {
            // Something else took the gate before the wormhole opened.
            close(connection, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        if (now < connection.openAt()) {
            return;
        }
        connections.put(connection.id(), connection.opened());
        gate.get().apply(new GateEvent.WormholeEstablished(connection.id(), connection.expiresAt(), now));
        LOGGER.info("Connection {} from {} to beyond is open", connection.id(), connection.source());
    }

    private void tickFromBeyond(GateConnection connection, long now) {
        Optional<GateController> gate = gates.apply(connection.destination());
        if (gate.isEmpty()) {
            close(connection, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        if (!gate.get().structureAssembled()) {
            close(connection, CloseReason.STRUCTURE_INCOMPLETE, now, null);
            return;
        }
        // A reserved connection from beyond needs the gate to keep waiting as INCOMING.
        if (connection.state() == ConnectionState.RESERVED && gate.get().state() != GateState.INCOMING) {
            // The gate no longer waits for this connection.
            close(connection, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        if (connection.isPending()) {
            // One chevron locks every BEYOND_CHEVRON_TICKS until all of them are locked.
            int locked = (int) Math.min(BEYOND_CHEVRONS, (now - connection.reservedAt()) / BEYOND_CHEVRON_TICKS);
            if (locked < BEYOND_CHEVRONS) {
                gate.get().apply(new GateEvent.IncomingDial(
                        connection.id(), now, locked, BEYOND_CHEVRONS, true));
            } else {
                // Without a hold recorded in openFromBeyond, the policy's maximum duration
                // applies.
                long held = beyondHeld.getOrDefault(connection.id(), (long) policy.get().maxDurationTicks());
                connections.put(connection.id(),
                        connection.reachedFromBeyond(now, policy.get(), held));
                gate.get().apply(new GateEvent.IncomingDial(
                        connection.id(), now, BEYOND_CHEVRONS, BEYOND_CHEVRONS, false));
            }
            return;
        }
        // The exit is checked for obstruction only at the moment of opening.
        if (connection.state() == ConnectionState.RESERVED && now >= connection.openAt()) {
            if (gate.get().arrivalObstructed()) {
                close(connection, CloseReason.EXIT_OBSTRUCTED, now, null);
                return;
            }
            connections.put(connection.id(), connection.opened());
            gate.get().apply(new GateEvent.WormholeEstablished(connection.id(), connection.expiresAt(), now));
            LOGGER.info("Connection {} from beyond is open at {}", connection.id(), connection.destination());
        }
    }

    private void arm(GateConnection pending, DialPlan plan, long now) {
        // The armed copy replaces the pending one under the same id.
        GateConnection armed = pending.armed(now, policy.get());
        connections.put(armed.id(), armed);

        Optional<GateController> target = gates.apply(armed.destination());
        if (target.isEmpty()) {
            close(armed, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        // The chevrons locked equal the total, so the destination shows the dial as complete.
        target.get().apply(new GateEvent.IncomingDial(
                armed.id(), now, plan.chevrons(), plan.chevrons(), false));
        LOGGER.info(
                "Gate {} reached out to gate {} as connection {}",
                armed.source(), armed.destination(), armed.id()
        );
    }

    /**
     * Whether a gate may take an incoming dial: idle and unused, or dialing out with nothing but its
     * own pending claims.
     */
    private boolean answers(GateId gate, GateController controller) {
        // A gate dialing beyond does not take calls.
        if (dialingBeyond.containsKey(gate) && controller.state().isDialingOut()) {
            return false;
        }
        if (controller.state() == GateState.IDLE) {
            return involving(gate).isEmpty();
        }
        // A gate still dialing out only answers if its connections are its own pending ones.
        return controller.state().isDialingOut() && connections.values().stream()
                .filter(connection -> connection.involves(gate))
                .allMatch(connection -> connection.source().equals(gate) && connection.isPending());
    }

    /**
     * A gate that is dialing out gives way to an incoming dial: its waiting dial is dropped and its
     * outgoing connections are aborted.
     */
    private void giveWay(GateId gate, GateController controller, long now) {
        if (!controller.state().isDialingOut()) {
            return;
        }
        Waiting stopped = waiting.remove(gate);
        if (stopped != null) {
            chunks.release(stopped.id());
        }
        // The list is collected first because close() removes entries from the connections map.
        for (GateConnection connection : connections.values().stream()
                .filter(connection -> connection.source().equals(gate))
                .toList()) {
            // The yielding gate is passed as initiator, so only the far end of each aborted
            // connection hears about it.
            close(connection, CloseReason.ABORTED, now, gate);
        }
    }

    /** Chevrons locked and total chevrons of the dial this phase carries. */
    private static int[] progress(GatePhase phase) {
        if (phase instanceof GatePhase.Encoding encoding
                && encoding.plan().isPresent()) {
            return new int[] { encoding.chevronsLocked(), encoding.plan().get().chevrons() };
        }
        if (phase instanceof GatePhase.Dialing dialing) {
            return new int[] { dialing.chevronsLocked(), dialing.plan().chevrons() };
        }
        if (phase instanceof GatePhase.Locking locking) {
            return new int[] { locking.chevronsLocked(), locking.plan().chevrons() };
        }
        if (phase instanceof GatePhase.Establishing establishing) {
            return new int[] { establishing.plan().chevrons(), establishing.plan().chevrons() };
        }
        // Phases that carry no dial, including Encoding without a plan, report 0 of 7 chevrons.
        return new int[] { 0, 7 };
    }

    /** Mirrors the dialing gate's chevrons on the destination. */
    private void keepUp(GateConnection connection, long now) {
        Optional<GateController> source = gates.apply(connection.source());
        Optional<GateController> destination = gates.apply(connection.destination());
        // This also closes the connection when the destination is gone, even though the source is
        // fine.
        if (source.isEmpty() || destination.isEmpty() || !source.get().state().isDialingOut()) {
            // The dialing gate is gone or stopped dialing.
            close(connection, CloseReason.ABORTED, now, null);
            return;
        }
        int[] progress = progress(source.get().phase());
        destination.get().apply(new GateEvent.IncomingDial(
                connection.id(), now, progress[0], progress[1], true));
    }

    /** Tears down every connection this gate is part of, and any dial it has waiting. */
    public void releaseInvolving(GateId gate, CloseReason reason, long now) {
        // Any intent to dial beyond is forgotten together with the gate's connections.
        dialingBeyond.remove(gate);
        Waiting stopped = waiting.remove(gate);
        if (stopped != null) {
            chunks.release(stopped.id());
        }
        List<GateConnection> affected = connections.values().stream()
                .filter(connection -> connection.involves(gate))
                .toList();
        for (GateConnection connection : affected) {
            close(connection, reason, now, gate);
        }
    }

    /** Takes a connection down and tells both gates about it, except {@code initiator}. */
    private void close(GateConnection connection, CloseReason reason, long now, @Nullable GateId initiator) {
        // Closing is idempotent. A connection already gone is neither released nor announced
        // again.
        if (connections.remove(connection.id()) == null) {
            return; // already torn down
        }
        beyondHeld.remove(connection.id());
        chunks.release(connection.id());
        LOGGER.info("Connection {} closed: {}", connection.id(), reason);

        // With a null initiator both ends are notified.
        if (!connection.source().equals(initiator)) {
            notify(connection.source(), reason, now);
        }
        if (!connection.destination().equals(initiator)) {
            notify(connection.destination(), reason, now);
        }
    }

    /** Advances every connection by one tick: opens, keeps up, pays for or closes it. */
    public void tick(long now) {
        // Waiting dials are answered before the empty check, because a dial can be waiting while
        // no connection exists yet.
        answerWaiting(now);
        if (connections.isEmpty()) {
            return;
        }

        // Iterate over a snapshot: close() mutates the map.
        for (GateConnection connection : new ArrayList<>(connections.values())) {
            // A close earlier in this pass, including one set off by a gate reacting to its own
            // close event, may already have removed this connection from the map, so the snapshot
            // entry is skipped.
            if (!connections.containsKey(connection.id())) {
                continue;
            }

            if (connection.isFromBeyond()) {
                tickFromBeyond(connection, now);
                continue;
            }

            if (connection.isToBeyond()) {
                tickToBeyond(connection, now);
                continue;
            }

            // A reserved connection that is due goes straight to open(), which makes its own
            // presence and structure checks.
            if (connection.state() == ConnectionState.RESERVED && now >= connection.openAt()) {
                open(connection, now);
                continue;
            }

            if (!bothEndsPresent(connection)) {
                close(connection, CloseReason.ENDPOINT_LOST, now, null);
                continue;
            }
            if (!bothEndsAssembled(connection)) {
                close(connection, CloseReason.STRUCTURE_INCOMPLETE, now, null);
                continue;
            }
            if (connection.isPending()) {
                keepUp(connection, now);
                continue;
            }

            if (connection.state() == ConnectionState.OPEN) {
                // An open wormhole costs power every tick; if it cannot be paid, it collapses.
                long sustain = sustainCost(connection, now);
                // The source pays for the tick, and the same amount is credited to the
                // destination. If the draw fails, the connection closes with POWER_LOST.
                if (power.draw(connection.source(), connection.destination(), sustain)) {
                    power.received(connection.destination(), sustain);
                } else {
                    LOGGER.info(
                            "Gate {} cannot pay {} EU to hold connection {} open ({} EU available)",
                            connection.source(), sustain, connection.id(),
                            power.available(connection.source(), connection.destination())
                    );
                    close(connection, CloseReason.POWER_LOST, now, null);
                }
            }
        }
    }

    /** The per-tick cost a gate pays for the connection it dialed. */
    public long sustainDue(GateId gate, long now) {
        // Only the first connection involving the gate counts, and only if this gate dialed it.
        // Dials to beyond and gates without a connection cost 0.
        return involving(gate)
                .filter(connection -> connection.source().equals(gate) && !connection.isToBeyond())
                .map(connection -> sustainCost(connection, now))
                .orElse(0L);
    }

    /** The per-tick cost of holding a connection open, given how long it has been open. */
    private long sustainCost(GateConnection connection, long now) {
        // The cost depends on how long the connection has been open, measured from openAt.
        return WormholeStability.sustainPerTick(
                power.sustainCost(connection.source(), connection.destination()),
                now - connection.openAt(), policy.get().maxDurationTicks(), connection.stabilised());
    }

    /** Tears down every connection. */
    public void closeAll(CloseReason reason, long now) {
        for (GateConnection connection : new ArrayList<>(connections.values())) {
            close(connection, reason, now, null);
        }
    }

    private void open(GateConnection connection, long now) {
        Optional<GateController> source = gates.apply(connection.source());
        Optional<GateController> destination = gates.apply(connection.destination());
        if (source.isEmpty() || destination.isEmpty()) {
            close(connection, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        if (!source.get().structureAssembled() || !destination.get().structureAssembled()) {
            close(connection, CloseReason.STRUCTURE_INCOMPLETE, now, null);
            return;
        }
        // Each end must still be in the state the dial left it in. Anything else means the gate
        // was taken over.
        if (source.get().state() != GateState.ESTABLISHING || destination.get().state() != GateState.INCOMING) {
            close(connection, CloseReason.ENDPOINT_LOST, now, null);
            return;
        }
        if (destination.get().arrivalObstructed()) {
            close(connection, CloseReason.EXIT_OBSTRUCTED, now, null);
            return;
        }
        if (Spirits.refusesDial(source.get(), destination.get())) {
            close(connection, CloseReason.BANNED, now, null);
            return;
        }
        // The opening is paid before anything opens, so a refusal has nothing to undo.
        if (!power.settleOpening(connection.source(), connection.destination())) {
            // Across galaxies the dialing gate is told it needs a zero point module.
            if (power.otherGalaxy(connection.source(), connection.destination())) {
                source.get().apply(new GateEvent.DialFailed(DialFailure.NEEDS_ZERO_POINT_MODULE, now));
            }
            close(connection, CloseReason.POWER_LOST, now, null);
            return;
        }
        // The destination is credited with the opening cost just settled.
        power.received(connection.destination(),
                power.openingCost(connection.source(), connection.destination()));
        // The map holds the opened copy before either gate is told, so callbacks see the
        // connection as open.
        connections.put(connection.id(), connection.opened());

        // Both gates are told the wormhole is established.
        GateEvent.WormholeEstablished established =
                new GateEvent.WormholeEstablished(connection.id(), connection.expiresAt(), now);
        source.get().apply(established);
        destination.get().apply(established);

        LOGGER.info(
                "Connection {} is open between {} and {}",
                connection.id(), connection.source(), connection.destination()
        );

        // Told once, when the wormhole opens.
        if (connection.rerouted()) {
            // Because open() runs once per connection, the reroute is reported once.
            source.get().host().onRerouted();
        }
    }

    private boolean bothEndsPresent(GateConnection connection) {
        return gates.apply(connection.source()).isPresent()
                && gates.apply(connection.destination()).isPresent();
    }

    private boolean bothEndsAssembled(GateConnection connection) {
        return gates.apply(connection.source())
                .map(GateController::structureAssembled)
                .orElse(false)
                && gates.apply(connection.destination())
                .map(GateController::structureAssembled)
                .orElse(false);
    }

    private void notify(GateId gate, CloseReason reason, long now) {
        gates.apply(gate).ifPresent(controller ->
                controller.apply(new GateEvent.CloseRequested(reason, now)));
    }

    /** Claims destinations that have loaded, and drops or refuses dials that can no longer wait. */
    private void answerWaiting(long now) {
        if (waiting.isEmpty()) {
            return;
        }
        for (var dial : new ArrayList<>(waiting.values())) {
            Optional<GateController> source = gates.apply(dial.source());
            // A dial waits only while its source stays ESTABLISHING. Otherwise its chunks are
            // released without a refusal.
            if (source.isEmpty() || source.get().state() != GateState.ESTABLISHING) {
                // The dialing gate stopped before it was answered.
                waiting.remove(dial.source());
                chunks.release(dial.id());
                continue;
            }
            Optional<GateController> target = gates.apply(dial.destination());
            // The waiting entry is removed before claim(), which then releases chunks itself if it
            // refuses.
            if (target.isPresent()) {
                waiting.remove(dial.source());
                claim(dial.source(), dial.destination(), dial.rerouted(), dial.id(), target.get(), now);
            } else if (now >= dial.until()) {
                // The destination never loaded.
                waiting.remove(dial.source());
                chunks.release(dial.id());
                refuse(dial.source(), DialFailure.DESTINATION_UNAVAILABLE, now);
            }
        }
    }

    /** Tells the dialing gate why nothing opened. */
    private void refuse(GateId source, DialFailure failure, long now) {
        // Nothing is reported if the source gate is not loaded.
        gates.apply(source).ifPresent(controller ->
                controller.apply(new GateEvent.DialFailed(failure, now)));
    }

}
