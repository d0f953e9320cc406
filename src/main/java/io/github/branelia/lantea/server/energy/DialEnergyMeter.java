package io.github.branelia.lantea.server.energy;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateTimings;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Meters a gate's chevron bill while it dials: each tick the source is charged for the chevrons
 * locked since the last payment, and a dial the source cannot pay fails.
 *
 * <p>Every other spend is forwarded to the wrapped source, except that carried gates pay
 * nothing.
 */
public final class DialEnergyMeter implements GatePower {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final GatePower source;
    private final Supplier<Collection<GateController>> gates;
    private final Supplier<GateTimings> timings;
    private final IntSupplier establishTicks;
    /**
     * EU already charged toward each dialing gate's chevrons, keyed by gate. An entry lives only
     * while its gate keeps dialing: tick drops it once the gate stops, a failed payment removes
     * it, and settleOpening removes it.
     */
    private final Map<GateId, Long> paid = new HashMap<>();

    /** Gates whose chevrons, draws and openings are free. */
    private final Set<GateId> carried = new HashSet<>();

    public DialEnergyMeter(GatePower source, Supplier<Collection<GateController>> gates,
                           Supplier<GateTimings> timings, IntSupplier establishTicks) {
        this.source = Objects.requireNonNull(source, "source");
        this.gates = Objects.requireNonNull(gates, "gates");
        this.timings = Objects.requireNonNull(timings, "timings");
        this.establishTicks = Objects.requireNonNull(establishTicks, "establishTicks");
    }

    /** Makes this gate's chevrons, draws and openings free. */
    public void carry(GateId gate) {
        // Repeated calls are harmless. A dial in progress is free from the next tick's billing on.
        carried.add(gate);
    }

    /** Charges this gate again. */
    public void release(GateId gate) {
        carried.remove(gate);
    }

    /**
     * @return the source's capacitor store, or empty when the source has none
     */
    public Optional<CapacitorGatePower> capacitors() {
        // Empty unless the wrapped source itself is a CapacitorGatePower. tick then charges
        // nothing.
        return source instanceof CapacitorGatePower capacitors ? Optional.of(capacitors) : Optional.empty();
    }

    /**
     * One server tick — charge every known gate's capacitor from its powering feed, then settle
     * what each dialing gate owes and abort a dial it cannot pay.
     *
     * @param now the level game time, in ticks
     */
    public void tick(long now) {
        // Every known gate is charged, dialing or not, and all charging happens before any chevron
        // is billed this tick.
        capacitors().ifPresent(capacitors -> {
            for (GateController gate : gates.get()) {
                capacitors.charge(gate.gateId());
            }
        });

        Set<GateId> dialing = new HashSet<>();
        for (GateController gate : gates.get()) {
            int locked = locked(gate.phase());
            if (locked < 0) {
                continue; // not dialing
            }
            GateId id = gate.gateId();
            // due is the running total for every chevron locked so far, so only the difference
            // from what is already paid gets billed. For example, if due reads 300 and 200 is
            // paid, 100 is asked, and each chevron is charged once across ticks.
            long due = GateCapacitor.dialCost(0, locked);
            long already = paid.getOrDefault(id, 0L);
            if (carried.contains(id)) {
                // The meter is set to the full due, so a gate released mid-dial is billed only for
                // chevrons locked after its release.
                already = due; // a carried gate dials for free
            } else if (due > already) {
                // pay only the delta REALLY drawn — a refused top-up draws nothing and must
                // not advance the meter, or a dial that could never finish would read as paid
                if (!source.payChevrons(id, due - already)) {
                    // keep no part-charge: the dial fails now, and re-dialling bills the whole
                    // plan again from nothing
                    LOGGER.info("Gate {} cannot pay {} EU for its chevrons ({} EU available)",
                            id, due - already, source.available(id, destinationOf(gate.phase())));
                    paid.remove(id);
                    // overvoltage is told apart from running dry — a storage that refused
                    // the flow is a different defence. A source that does not classify
                    // never refuses for voltage
                    DialFailure failure = source.voltageRefused(id)
                            ? DialFailure.OVERVOLTAGE : DialFailure.INSUFFICIENT_POWER;
                    // The failed gate is not added to dialing, so the retainAll below would drop
                    // its entry too.
                    gate.apply(new GateEvent.DialFailed(failure, now));
                    continue;
                }
                already = due;
            }
            // When due falls below what was paid, the higher mark is kept. A later rise is then
            // billed only above it.
            paid.put(id, already);
            dialing.add(id);
        }
        // Any gate not seen dialing this tick loses its entry, whatever ended its dial. Its next
        // dial is billed from zero.
        paid.keySet().retainAll(dialing);
    }

    /** How many chevrons this gate owes on — every one it has locked so far. */
    public static int locked(GatePhase phase) {
        // -1 means not dialing. 0 still counts as dialing, and such a gate keeps a meter entry.
        if (phase instanceof GatePhase.Encoding encoding) {
            return encoding.chevronsLocked();
        }
        if (phase instanceof GatePhase.Manual manual) {
            return manual.symbols().size(); // one chevron per symbol entered
        }
        if (phase instanceof GatePhase.Dialing dialing) {
            return dialing.chevronsLocked();
        }
        if (phase instanceof GatePhase.Locking locking) {
            return locking.chevronsLocked();
        }
        if (phase instanceof GatePhase.Establishing establishing) {
            return establishing.plan().chevrons(); // every chevron is locked at this point
        }
        return -1; // any other phase locks nothing
    }

    /**
     * @return what one gate still owes toward its chevrons, in EU, read against its live phase
     */
    public long dialDue(GateController gate, long now) {
        // Non-dialing phases owe 0. The max keeps the result at zero when paid exceeds the current
        // due, as after carrying or a chevron count that fell.
        int locked = locked(gate.phase());
        return locked < 0 ? 0
                : Math.max(0, GateCapacitor.dialCost(0, locked) - paid.getOrDefault(gate.gateId(), 0L));
    }

    // a carried gate's chevrons are free; everything else answers to the source
    @Override
    public boolean payChevrons(GateId gate, long amount) {
        // This does not move the meter. Only tick records chevron payments in paid.
        return carried.contains(gate) || source.payChevrons(gate, amount);
    }

    @Override
    public long available(GateId gate, @Nullable GateId destination) {
        return source.available(gate, destination);
    }

    @Override
    public long modulesAvailable(GateId gate, @Nullable GateId destination) {
        return source.modulesAvailable(gate, destination);
    }

    @Override
    public long payable(GateId gate, @Nullable GateId destination) {
        return source.payable(gate, destination);
    }

    // a carried gate draws nothing
    @Override
    public boolean draw(GateId gate, @Nullable GateId destination, long amount) {
        return carried.contains(gate) || source.draw(gate, destination, amount);
    }

    @Override
    public long openingCost(GateId gateId, @Nullable GateId destination) {
        return source.openingCost(gateId, destination);
    }

    @Override
    public long sustainCost(GateId gateId, GateId destination) {
        return source.sustainCost(gateId, destination);
    }

    @Override
    public boolean stabilised(GateId gateId) {
        return source.stabilised(gateId);
    }

    @Override
    public boolean holdsOpen(GateId gateId) {
        return source.holdsOpen(gateId);
    }

    @Override
    public boolean otherGalaxy(GateId gateId, @Nullable GateId destination) {
        return source.otherGalaxy(gateId, destination);
    }

    @Override
    public void received(GateId gateId, long paid) {
        source.received(gateId, paid);
    }

    // a carried gate affords any cost
    @Override
    public boolean affords(GateId gateId, @Nullable GateId destination, long cost) {
        return carried.contains(gateId) || source.affords(gateId, destination, cost);
    }

    @Override
    public boolean voltageRefused(GateId gateId) {
        return source.voltageRefused(gateId);
    }

    // the meter holds nothing prepaid toward an opening
    @Override
    public long openingPaid(GateId gate) {
        // This is not forwarded. source.settleOpening, called from settleOpening here, reads the
        // source's own openingPaid, so this zero reaches only callers asking the meter.
        return 0L;
    }

    /**
     * The meter entry is cleared before paying. It is cleared whether the gate is carried, pays or
     * is refused.
     */
    @Override
    public boolean settleOpening(GateId sourceGate, GateId destination) {
        // the charged chevrons are done with once the opening is settled — clear them so a
        // re-dial bills the whole plan again
        paid.remove(sourceGate);
        // a carried gate opens for free
        return carried.contains(sourceGate) || source.settleOpening(sourceGate, destination);
    }

    /** Where this gate is dialing; {@code null} when it has no plan with a destination yet. */
    @Nullable
    public static GateId destinationOf(GatePhase phase) {
        // A Manual phase, an Encoding phase without a plan, or a plan without a destination all
        // give null.
        DialPlan plan = null;
        if (phase instanceof GatePhase.Encoding encoding) {
            plan = encoding.plan().orElse(null);
        } else if (phase instanceof GatePhase.Dialing dialing) {
            plan = dialing.plan();
        } else if (phase instanceof GatePhase.Locking locking) {
            plan = locking.plan();
        } else if (phase instanceof GatePhase.Establishing establishing) {
            plan = establishing.plan();
        }
        return plan == null ? null : plan.destination().orElse(null);
    }
}
