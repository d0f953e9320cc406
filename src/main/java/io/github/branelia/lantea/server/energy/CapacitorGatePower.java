package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.core.energy.GateEnergyBuffer;
import io.github.branelia.lantea.core.id.GateId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Powers a gate from its own EU capacitor, which is charged from the DHD feeds and the cable
 * buffer around it.
 *
 * <p>Crossing galaxies is the exception: the capacitor's charge is EU, so against a far galaxy
 * the rest of a charge falls through to the zero-point feeds and the cables' ZP buffer.
 */
public final class CapacitorGatePower implements GatePower {

    private final CabledGatePower cabled;
    private final DhdGatePower dhd;
    private final Supplier<GateCapacitors> store;
    private final Function<GateId, List<DhdGatePower.Feed>> adapters;
    private final Predicate<GateId> startsFull;

    public CapacitorGatePower(
        final CabledGatePower cabled,
        final DhdGatePower dhd,
        final Supplier<GateCapacitors> store,
        final Function<GateId, List<DhdGatePower.Feed>> adapters,
        final Predicate<GateId> startsFull
    ) {
        this.cabled = Objects.requireNonNull(cabled, "cabled");
        this.dhd = Objects.requireNonNull(dhd, "dhd");
        this.store = Objects.requireNonNull(store, "store");
        this.adapters = Objects.requireNonNull(adapters, "adapters");
        this.startsFull = Objects.requireNonNull(startsFull, "startsFull");
    }

    /**
     * Only a gate the store has never seen, and that startsFull accepts, gets a fresh capacitor. A
     * known gate keeps whatever charge it holds.
     */
    private GateCapacitor capacitor(final GateId gate) {
        final GateCapacitors capacitors = this.store.get();
        if (!capacitors.known(gate) && this.startsFull.test(gate)) {
            capacitors.put(gate, new GateCapacitor(GateCapacitor.CAPACITY));
        }
        return capacitors.get(gate);
    }

    public long stored(final GateId gate) {
        return capacitor(gate).stored();
    }

    public long room(final GateId gate) {
        // Zero when power is not required, so nothing tries to charge the capacitor.
        return this.dhd.required() ? capacitor(gate).room() : 0L;
    }

    /** Tops the capacitor up from the feeds around the gate, then from its cable buffer. */
    public void charge(final GateId gate) {
        if (!this.dhd.required()) {
            return;
        }
        final GateCapacitor capacitor = capacitor(gate);
        // Snapshot so the store is rewritten only when the charge actually changed.
        final long before = capacitor.stored();
        // Ledgers fill in order: nodes, then crystals, then zero-point. Each is capped at its
        // per-call rate and at the room left, and zero-point is allowed twice the rate of the
        // other two.
        charge(capacitor, gate, DhdGatePower.Kind.NODES, GateCapacitor.NODE_RATE);
        charge(capacitor, gate, DhdGatePower.Kind.CRYSTALS, GateCapacitor.CRYSTAL_RATE);
        charge(capacitor, gate, DhdGatePower.Kind.ZERO_POINT, GateCapacitor.ZERO_POINT_RATE);
        if (!capacitor.full()) {
            // Only the cable buffer's EU ledger tops up the capacitor. For example, with 1000 room
            // and 400 stored in the buffer, 400 is extracted.
            this.cabled.buffer(gate).ifPresent(buffer -> capacitor.charge(
                buffer.extract(Math.min(capacitor.room(), buffer.stored()), false)
            ));
        }
        if (capacitor.stored() != before) {
            this.store.get().put(gate, capacitor);
        }
    }

    private void charge(final GateCapacitor capacitor, final GateId gate, final DhdGatePower.Kind kind,
                        final long rate) {
        if (capacitor.full()) {
            return;
        }
        // The pull is spread evenly over the ledger's feeds rather than draining the first one.
        capacitor.charge(DhdGatePower.drawShared(this.dhd.feeds(gate, kind), Math.min(rate, capacitor.room())));
    }

    /** The zero-point feeds of the gate: the DHD's zero-point feeds plus the adapters. */
    private List<DhdGatePower.Feed> zeroPoint(final GateId gate) {
        // A copy, so appending the adapters leaves the DHD's list untouched. The DHD feeds come
        // first and are drained first by drawAll.
        final List<DhdGatePower.Feed> feeds = new ArrayList<>(this.dhd.feeds(gate, DhdGatePower.Kind.ZERO_POINT));
        feeds.addAll(this.adapters.apply(gate));
        return feeds;
    }

    private long zeroPointHeld(final GateId gate) {
        // ZP held by the feeds plus the cables' ZP buffer, saturating at Long.MAX_VALUE.
        final long held = DhdGatePower.held(zeroPoint(gate));
        final long cables = this.cabled.buffer(gate).map(GateEnergyBuffer::zeroPointStored).orElse(0L);
        return held > Long.MAX_VALUE - cables ? Long.MAX_VALUE : held + cables;
    }

    /** Chevrons locked in a dial: seven within a galaxy, eight across. */
    private static int chevrons(final boolean otherGalaxy) {
        return otherGalaxy ? 8 : 7;
    }

    @Override
    public long available(final GateId gate, @Nullable final GateId destination) {
        if (!this.dhd.required()) {
            // Matches draw and affords, which succeed without debiting anything when power is not
            // required.
            return Long.MAX_VALUE;
        }
        final long stored = capacitor(gate).stored();
        // Within a galaxy only the capacitor counts; across, the held ZP is added on top.
        if (!otherGalaxy(gate, destination)) {
            return stored;
        }
        final long zeroPoint = zeroPointHeld(gate);
        return stored > Long.MAX_VALUE - zeroPoint ? Long.MAX_VALUE : stored + zeroPoint;
    }

    @Override
    public long modulesAvailable(final GateId gate, @Nullable final GateId destination) {
        return available(gate, destination);
    }

    @Override
    public long payable(final GateId gate, @Nullable final GateId destination) {
        return available(gate, destination);
    }

    @Override
    public boolean draw(final GateId gate, @Nullable final GateId destination, final long amount) {
        if (!this.dhd.required() || amount <= 0L) {
            return true;
        }
        // Across galaxies the charge is paid from the zero-point feeds when they hold enough,
        // otherwise from the cabled power, and only then from the capacitor.
        if (otherGalaxy(gate, destination)) {
            final List<DhdGatePower.Feed> modules = zeroPoint(gate);
            // The feeds settle the charge only when they hold all of it. A partial amount never
            // comes from them here.
            if (DhdGatePower.held(modules) >= amount) {
                return DhdGatePower.drawAll(modules, amount);
            }
            if (this.cabled.draw(gate, destination, amount)) {
                return true;
            }
        }
        // Within a galaxy, and across when both fall-backs fail, the capacitor must cover the
        // whole amount.
        return pay(gate, amount);
    }

    @Override
    public boolean payChevrons(final GateId gate, final long amount) {
        // True without touching the capacitor when power is not required.
        return !this.dhd.required() || pay(gate, amount);
    }

    private boolean pay(final GateId gate, final long amount) {
        final GateCapacitor capacitor = capacitor(gate);
        // The store is rewritten only after a successful payment, so a refused payment changes
        // nothing persisted.
        if (!capacitor.pay(amount)) {
            return false;
        }
        this.store.get().put(gate, capacitor);
        return true;
    }

    @Override
    public boolean settleOpening(final GateId source, final GateId destination) {
        if (!this.dhd.required()) {
            return true;
        }
        final long cost = openingCost(source, destination);
        // Within a galaxy the capacitor pays the whole opening. Across, it pays what it can and
        // the rest comes from the zero-point feeds, then from the cables' ZP buffer.
        if (!otherGalaxy(source, destination)) {
            return pay(source, cost);
        }
        final GateCapacitor capacitor = capacitor(source);
        // For example, a cost of 1000 with 600 stored gives 600 from the capacitor and a rest of
        // 400. With 250 held by the feeds, 250 comes from them and 150 from the cables' ZP buffer.
        final long fromCapacitor = Math.min(capacitor.stored(), cost);
        final long rest = cost - fromCapacitor;
        // Checked against feeds plus cables before anything is drawn, so a short total returns
        // with nothing taken.
        if (zeroPointHeld(source) < rest) {
            return false;
        }
        final List<DhdGatePower.Feed> modules = zeroPoint(source);
        final long fromModules = Math.min(rest, DhdGatePower.held(modules));
        if (!DhdGatePower.drawAll(modules, fromModules)) {
            return false;
        }
        final long fromCables = rest - fromModules;
        if (fromCables > 0L) {
            final Optional<GateEnergyBuffer> buffer = this.cabled.buffer(source);
            final long got = buffer.map(found -> found.extractZeroPoint(fromCables, false)).orElse(0L);
            if (got < fromCables) {
                return false;
            }
        }
        // The capacitor is drained last, only after the feeds and the cables have delivered the
        // rest.
        capacitor.drain(fromCapacitor);
        this.store.get().put(source, capacitor);
        return true;
    }

    @Override
    public boolean affords(final GateId gate, @Nullable final GateId destination, final long cost) {
        if (!this.dhd.required()) {
            return true;
        }
        // Within a galaxy the capacitor must hold the chevrons and the cost. Across, it must hold
        // the chevrons, and the rest of the cost may be covered by the held ZP.
        final boolean otherGalaxy = otherGalaxy(gate, destination);
        // The chevron cost depends only on how many chevrons lock: seven or eight.
        final long chevrons = GateCapacitor.dialCost(0L, chevrons(otherGalaxy));
        final long stored = capacitor(gate).stored();
        if (!otherGalaxy) {
            return stored >= chevrons + cost;
        }
        // The first clause keeps stored - chevrons from going negative. The held ZP may cover only
        // the part beyond the chevrons.
        return stored >= chevrons && stored - chevrons + zeroPointHeld(gate) >= cost;
    }

    @Override
    public void received(final GateId gate, final long paid) {
        if (!this.dhd.required() || paid <= 0L) {
            return;
        }
        final GateCapacitor capacitor = capacitor(gate);
        // The capacitor keeps what it takes and the rest goes to the shared nodes.
        final long toNodes = capacitor.receive(paid);
        this.store.get().put(gate, capacitor);
        this.dhd.intoNodes(gate, toNodes);
    }

    @Override
    public long openingCost(final GateId source, @Nullable final GateId destination) {
        return this.cabled.openingCost(source, destination);
    }

    @Override
    public long sustainCost(final GateId source, final GateId destination) {
        return this.cabled.sustainCost(source, destination);
    }

    @Override
    public boolean otherGalaxy(final GateId source, @Nullable final GateId destination) {
        return this.cabled.otherGalaxy(source, destination);
    }

    @Override
    public boolean stabilised(final GateId source) {
        return this.cabled.stabilised(source);
    }

    @Override
    public boolean holdsOpen(final GateId source) {
        return this.cabled.holdsOpen(source);
    }

    @Override
    public boolean voltageRefused(final GateId gate) {
        return this.cabled.voltageRefused(gate);
    }
}
