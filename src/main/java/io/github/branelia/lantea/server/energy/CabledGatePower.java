package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.core.energy.GateEnergyBuffer;
import io.github.branelia.lantea.core.energy.PowerSplit;
import io.github.branelia.lantea.core.id.GateId;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

/**
 * Draws the modules' shared reserve alongside the gate's own cable buffer. The modules come
 * first, and the cables carry only the overflow.
 */
public final class CabledGatePower implements GatePower {

    private final GatePower modules;
    private final Function<GateId, Optional<GateEnergyBuffer>> buffers;
    private final LongSupplier clock;

    /**
     * All three collaborators are required; a null fails here rather than on the first draw.
     */
    public CabledGatePower(GatePower modules, Function<GateId, Optional<GateEnergyBuffer>> buffers,
                           LongSupplier clock) {
        this.modules = Objects.requireNonNull(modules, "modules");
        this.buffers = Objects.requireNonNull(buffers, "buffers");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * The wrapped module reserve on its own, without the cables.
     */
    public GatePower modules() {
        return modules;
    }

    /**
     * The gate's own cable buffer, when it has one.
     */
    public Optional<GateEnergyBuffer> buffer(final GateId gate) {
        // The lookup runs on every call and nothing is cached, so a buffer added or removed later
        // shows up on the next read.
        return this.buffers.apply(gate);
    }

    @Override
    public long available(final GateId gate, @Nullable final GateId destination) {
        // Within a galaxy the cables count on the EU ledger and across on the ZP ledger, matching
        // what draw debits.
        final long fromModules = this.modules.available(gate, destination);
        final long fromCables = otherGalaxy(gate, destination)
            ? zeroPointCables(gate) : cables(gate);
        // Saturating add. For example, modules at Long.MAX_VALUE - 10 plus cables at 20 gives
        // Long.MAX_VALUE, not a negative wrap.
        return fromModules > Long.MAX_VALUE - fromCables ? Long.MAX_VALUE : fromModules + fromCables;
    }

    @Override
    public long modulesAvailable(final GateId gate, @Nullable final GateId destination) {
        // Skips the cables entirely, so callers can tell how much of the total the module reserve
        // covers on its own.
        return this.modules.available(gate, destination);
    }

    @Override
    public long payable(final GateId gate, @Nullable final GateId destination) {
        // Unlike available, the cables count only what is stored and not their supply, because
        // only stored energy can be extracted now.
        final long fromModules = this.modules.available(gate, destination);
        // Only the ledger the jump spends from counts: the EU buffer within a galaxy, the ZP
        // buffer across.
        final long fromCables = this.buffers.apply(gate)
            .map(otherGalaxy(gate, destination) ? GateEnergyBuffer::zeroPointStored
                : GateEnergyBuffer::stored)
            .orElse(0L);
        return fromModules > Long.MAX_VALUE - fromCables ? Long.MAX_VALUE : fromModules + fromCables;
    }

    @Override
    public boolean draw(final GateId gate, @Nullable final GateId destination, final long amount) {
        if (amount <= 0) {
            return true;
        }
        final long fromModules = this.modules.available(gate, destination);
        // An open-ended reserve makes the split vacuous, so the modules pay it all.
        if (fromModules == Long.MAX_VALUE) {
            return this.modules.draw(gate, destination, amount);
        }
        // Computed once so that the ledger sizing the split and the ledger later extracted from
        // cannot disagree.
        final boolean otherGalaxy = otherGalaxy(gate, destination);
        final Optional<GateEnergyBuffer> buffer = this.buffers.apply(gate);
        final PowerSplit split = PowerSplit.of(
            amount,
            fromModules,
            // A cross-galaxy charge is ZP, and only ZP can cover it; an intra-galaxy one is
            // EU, and ZP is no use there.
            buffer.map(otherGalaxy ? GateEnergyBuffer::zeroPointStored : GateEnergyBuffer::stored).orElse(0L)
        );
        // Not enough power across the two sources; nothing is drawn.
        if (split == null) {
            return false;
        }
        // Modules are drawn before the cables. If the module draw fails, the method returns before
        // any cable energy is taken.
        if (split.fromModules() > 0 && !this.modules.draw(gate, destination, split.fromModules())) {
            return false;
        }
        if (split.fromCables() > 0) {
            // The cable share comes off the same ledger whose balance was handed to the split.
            buffer.ifPresent(found -> {
                if (otherGalaxy) {
                    found.extractZeroPoint(split.fromCables(), false);
                } else {
                    found.extract(split.fromCables(), false);
                }
            });
        }
        return true;
    }

    @Override
    public long openingCost(final GateId source, @Nullable final GateId destination) {
        // Costs, galaxy checks and wormhole flags all come from the wrapped modules, so the cables
        // never change what a jump costs.
        return this.modules.openingCost(source, destination);
    }

    @Override
    public long sustainCost(final GateId source, final GateId destination) {
        return this.modules.sustainCost(source, destination);
    }

    @Override
    public boolean otherGalaxy(final GateId source, @Nullable final GateId destination) {
        return this.modules.otherGalaxy(source, destination);
    }

    @Override
    public void received(final GateId gate, final long paid) {
        this.modules.received(gate, paid);
    }

    @Override
    public boolean stabilised(final GateId source) {
        return this.modules.stabilised(source);
    }

    @Override
    public boolean holdsOpen(final GateId source) {
        return this.modules.holdsOpen(source);
    }

    @Override
    public boolean affords(final GateId gate, @Nullable final GateId destination, final long cost) {
        // Once the modules alone cover the cost, the cables are not consulted.
        if (this.modules.available(gate, destination) >= cost) {
            return true;
        }
        // Read on the ledger the charge actually debits: ZP across a galaxy line, EU within.
        return available(gate, destination) >= cost;
    }

    @Override
    public boolean voltageRefused(final GateId gate) {
        // The clock is read once per call. A gate with no buffer never reports a refusal.
        final long now = this.clock.getAsLong();
        return this.buffers.apply(gate).map(buffer -> buffer.rejectedRecently(now)).orElse(false);
    }

    /** What the cables can offer an in-galaxy jump. */
    private long cables(final GateId gate) {
        // The larger of stored energy and supply rate, so a buffer that is empty but being fed
        // still counts.
        return this.buffers.apply(gate)
            .map(buffer -> Math.max(buffer.stored(), buffer.supply()))
            .orElse(0L);
    }

    /**
     * The ZP counterpart of cables, used when the jump crosses a galaxy line.
     */
    private long zeroPointCables(final GateId gate) {
        return this.buffers.apply(gate)
            .map(buffer -> Math.max(buffer.zeroPointStored(), buffer.zeroPointSupply()))
            .orElse(0L);
    }
}
