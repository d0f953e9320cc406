package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.energy.EnergyCosts;
import io.github.branelia.lantea.core.energy.EvenSplit;
import io.github.branelia.lantea.core.energy.PowerNodes;
import io.github.branelia.lantea.core.galaxy.GalaxyMap;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.registry.GateRegistry;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.server.dial.DhdService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Powers a gate from the block entities wired to it, rather than from a buffer inside it.
 *
 * <p>Nodes, crystals, hubs, chairs and DHDs with a master crystal all feed one pool; across
 * galaxies only the zero-point feeds count.
 */
public final class DhdGatePower implements GatePower {

    private final GateRegistry registry;
    private final Supplier<DhdService> devices;
    private final Supplier<EnergyCosts> costs;
    private final BooleanSupplier required;
    private final Function<GateId, List<Feed>> crystals;
    private final Function<GateId, List<Feed>> chairs;
    private final Function<GateId, List<Feed>> hubs;
    private final Supplier<GalaxyMap> galaxies;
    private final Function<GateId, List<Feed>> nodes;
    private final ObjLongConsumer<GateId> charge;

    /**
     * A ceiling on what a feed may give toward a pull, and the callback told what it gave.
     */
    public interface Share {
        /**
         * The ceiling a feed may give toward the requested amount. Feed.allowed never lets it
         * exceed that amount.
         */
        long allowed(long amount);

        /**
         * Told the amount actually extracted, only when it is positive.
         */
        void took(long amount);
    }

    /**
     * A cell in the gate's pool, with a callback for what is drawn from it and an optional
     * {@link Share} that caps what it gives.
     */
    public record Feed(EnergyCell cell, LongConsumer drawn, @Nullable Share share) {

        /** A feed with no ceiling of its own. */
        public Feed(final EnergyCell cell, final LongConsumer drawn) {
            this(cell, drawn, null);
        }

        /** What the feed may give toward {@code amount}, after its own ceiling is applied. */
        public long allowed(final long amount) {
            // A null share leaves the ask uncapped. Otherwise the minimum is taken, so a share can
            // lower the ask but never raise it.
            return this.share == null ? amount : Math.min(amount, this.share.allowed(amount));
        }

        /** Extracts up to what the feed is allowed to give, and reports what was taken. */
        public long take(final long amount) {
            final long got = this.cell.extract(allowed(amount), false);
            if (got > 0) {
                if (this.share != null) {
                    // The share hears of the take before the drawn callback does. Neither hears of
                    // an empty take.
                    this.share.took(got);
                }
                this.drawn.accept(got);
            }
            return got;
        }
    }

    /**
     * The ledger a set of feeds belongs to.
     */
    public enum Kind {
        NODES,
        CRYSTALS,
        ZERO_POINT
    }

    /** A feed in reach of a position, with its distance and whether it is a chair. */
    public record Near(BlockPos pos, double distance, boolean chair, Feed feed) {}

    public DhdGatePower(
        final GateRegistry registry,
        final Supplier<DhdService> devices,
        final Supplier<EnergyCosts> costs,
        final BooleanSupplier required,
        final Function<GateId, List<Feed>> crystals,
        final Function<GateId, List<Feed>> chairs,
        final Function<GateId, List<Feed>> hubs,
        final Supplier<GalaxyMap> galaxies
    ) {
        // No distribution nodes and no charge sink.
        this(registry, devices, costs, required, crystals, chairs, hubs, galaxies, gate -> List.of(), (gate, eu) -> {});
    }

    public DhdGatePower(
        final GateRegistry registry,
        final Supplier<DhdService> devices,
        final Supplier<EnergyCosts> costs,
        final BooleanSupplier required,
        final Function<GateId, List<Feed>> crystals,
        final Function<GateId, List<Feed>> chairs,
        final Function<GateId, List<Feed>> hubs,
        final Supplier<GalaxyMap> galaxies,
        final Function<GateId, List<Feed>> nodes,
        final ObjLongConsumer<GateId> charge
    ) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.devices = Objects.requireNonNull(devices, "devices");
        this.costs = Objects.requireNonNull(costs, "costs");
        this.required = Objects.requireNonNull(required, "required");
        this.crystals = Objects.requireNonNull(crystals, "crystals");
        this.chairs = Objects.requireNonNull(chairs, "chairs");
        this.hubs = Objects.requireNonNull(hubs, "hubs");
        this.galaxies = Objects.requireNonNull(galaxies, "galaxies");
        this.nodes = Objects.requireNonNull(nodes, "nodes");
        this.charge = Objects.requireNonNull(charge, "charge");
    }

    /**
     * Everything the gate can draw on right now: the sources summed, saturating at
     * {@link Long#MAX_VALUE}.
     */
    @Override
    public long available(final GateId gate, @Nullable final GateId destination) {
        if (!this.required.getAsBoolean()) {
            return Long.MAX_VALUE;
        }
        long total = 0;
        for (final Feed source : sources(gate, destination)) {
            // A simulated extraction, so nothing is taken. A negative running total means overflow
            // and is reported as Long.MAX_VALUE.
            total += source.cell().extract(Long.MAX_VALUE, true);
            if (total < 0) {
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    @Override
    public boolean draw(final GateId gate, @Nullable final GateId destination, final long amount) {
        if (!this.required.getAsBoolean() || amount <= 0) {
            return true;
        }
        final List<Feed> sources = sources(gate, destination);
        // Tallies until the pool covers the charge or runs out; an overflow counts as enough.
        long available = 0;
        for (final Feed source : sources) {
            // First pass simulates only, and each ask is capped at amount. The loop stops as soon
            // as the charge is covered, so the tally can exceed amount.
            available += source.cell().extract(amount, true);
            if (available >= amount || available < 0) {
                break;
            }
        }
        if (available < amount && available >= 0) {
            return false;
        }
        long remaining = amount;
        for (final Feed source : sources) {
            if (remaining <= 0) {
                break;
            }
            // Pulls straight from the cell in list order (nodes, crystals, hubs, chairs, DHDs). A
            // feed's Share ceiling does not apply here.
            final long taken = source.cell().extract(remaining, false);
            if (taken > 0) {
                source.drawn().accept(taken);
                remaining -= taken;
            }
        }
        // False when the cells gave less than their simulation promised, even though some energy
        // was already taken.
        return remaining <= 0;
    }

    /** Whether gates need power at all. */
    public boolean required() {
        return this.required.getAsBoolean();
    }

    /**
     * The cells feeding one ledger.
     */
    public List<Feed> feeds(final GateId gate, final Kind kind) {
        // A fresh list on every call, so callers may append to it.
        final List<Feed> found = new ArrayList<>();
        switch (kind) {
            case NODES -> found.addAll(this.nodes.apply(gate));
            case CRYSTALS -> found.addAll(this.crystals.apply(gate));
            case ZERO_POINT -> {
                found.addAll(this.hubs.apply(gate));
                found.addAll(this.chairs.apply(gate));
                for (final DhdBlockEntity device : this.devices.get().devicesPowering(gate)) {
                    if (device.hasMasterCrystal()) {
                        // Only DHDs with a master crystal and a power cell join the zero-point
                        // ledger, the same rule that sources applies.
                        device.powerCell().ifPresent(cell -> found.add(new Feed(cell, taken -> device.onPowerDrawn())));
                    }
                }
            }
            default -> {
            }
        }
        return found;
    }

    /**
     * Draws up to {@code limit} across the feeds: every feed offers the most it may give, the
     * limit is split evenly over those offers, and only then is anything drawn.
     */
    public static long drawShared(final List<Feed> feeds, final long limit) {
        // A non-positive limit or no feeds draws nothing and returns 0.
        if (limit <= 0 || feeds.isEmpty()) {
            return 0L;
        }
        final long[] wants = new long[feeds.size()];
        for (int i = 0; i < wants.length; i++) {
            // Offered over the same ceiling the take uses.
            wants[i] = Math.max(0L, feeds.get(i).cell().extract(feeds.get(i).allowed(limit), true));
        }
        final long[] shares = EvenSplit.share(limit, wants);
        long taken = 0L;
        for (int i = 0; i < shares.length; i++) {
            if (shares[i] > 0) {
                // Sums what each take actually returned, so the result can fall short of the share
                // it was offered.
                taken += feeds.get(i).take(shares[i]);
            }
        }
        return taken;
    }

    /**
     * What the feeds can hand over right now, floored at zero per feed and saturating at
     * {@link Long#MAX_VALUE}.
     */
    public static long held(final List<Feed> feeds) {
        long total = 0;
        for (final Feed feed : feeds) {
            // Each feed is floored at zero. A negative running total means overflow and saturates.
            total += Math.max(0L, feed.cell().extract(Long.MAX_VALUE, true));
            if (total < 0) {
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    /** Draws {@code amount} out of the given feeds, refusing up front when they hold less. */
    public static boolean drawAll(final List<Feed> feeds, final long amount) {
        if (amount <= 0) {
            return true;
        }
        // Refused before any cell is touched, so a short pool takes nothing.
        if (held(feeds) < amount) {
            return false;
        }
        long remaining = amount;
        for (final Feed feed : feeds) {
            if (remaining <= 0) {
                break;
            }
            // Takes straight from the cell, so the Share ceiling does not limit drawAll either.
            final long taken = feed.cell().extract(remaining, false);
            if (taken > 0) {
                feed.drawn().accept(taken);
                remaining -= taken;
            }
        }
        return remaining <= 0;
    }

    /** Charges the gate's shared nodes with {@code eu}, when power is required. */
    public void intoNodes(final GateId gate, final long eu) {
        // A no-op when power is not required or eu is not positive.
        if (this.required.getAsBoolean() && eu > 0) {
            this.charge.accept(gate, eu);
        }
    }

    /**
     * Charges the shared nodes with the part of a received payment that arrives.
     */
    @Override
    public void received(final GateId gate, final long paid) {
        // Only the part PowerNodes lets arrive is charged, and only when positive and required.
        final long arrived = PowerNodes.received(paid);
        if (this.required.getAsBoolean() && arrived > 0) {
            this.charge.accept(gate, arrived);
        }
    }

    @Override
    public long openingCost(final GateId source, @Nullable final GateId destination) {
        // Without a destination there is nothing to cross.
        if (destination == null) {
            // A null destination is priced as a dial within the same dimension.
            return this.costs.get().openingCost(false);
        }
        final Optional<String> from = dimension(source);
        final Optional<String> to = dimension(destination);
        // A gate missing from the registry is treated as sharing the other's dimension.
        final boolean crossDimension = from.isPresent() && to.isPresent() && !from.get().equals(to.get());
        return this.costs.get().openingCost(crossDimension, otherGalaxy(source, destination));
    }

    @Override
    public long sustainCost(final GateId source, final GateId destination) {
        final Optional<String> from = dimension(source);
        final Optional<String> to = dimension(destination);
        final boolean crossDimension = from.isPresent() && to.isPresent() && !from.get().equals(to.get());
        return this.costs.get().sustainPerTick(crossDimension, otherGalaxy(source, destination));
    }

    /**
     * Whether the two gates sit in different dimensions that belong to different galaxies.
     */
    @Override
    public boolean otherGalaxy(final GateId source, @Nullable final GateId destination) {
        // A null destination, a gate unknown to the registry, or the same dimension on both sides
        // is never another galaxy.
        if (destination == null) {
            return false;
        }
        final Optional<String> from = dimension(source);
        final Optional<String> to = dimension(destination);
        return from.isPresent() && to.isPresent() && !from.get().equals(to.get())
            && !this.galaxies.get().galaxyOf(from.get()).id().equals(this.galaxies.get().galaxyOf(to.get()).id());
    }

    /**
     * Whether a DHD powering the gate has a master crystal and stabilises wormholes.
     */
    @Override
    public boolean stabilised(final GateId gate) {
        // One qualifying DHD is enough. A gate with no DHDs powering it is never stabilised.
        for (final DhdBlockEntity device : this.devices.get().devicesPowering(gate)) {
            if (device.hasMasterCrystal() && device.stabilisesWormholes()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a DHD powering the gate has a master crystal and holds wormholes open. */
    @Override
    public boolean holdsOpen(final GateId gate) {
        for (final DhdBlockEntity device : this.devices.get().devicesPowering(gate)) {
            if (device.hasMasterCrystal() && device.holdsWormholesOpen()) {
                return true;
            }
        }
        return false;
    }

    private Optional<String> dimension(final GateId gate) {
        return this.registry.byId(gate).map(record -> record.location().dimension());
    }

    private List<Feed> sources(final GateId gate, @Nullable final GateId destination) {
        final List<Feed> sources = new ArrayList<>();
        // Nodes and crystals only count within a galaxy.
        if (!otherGalaxy(gate, destination)) {
            sources.addAll(this.nodes.apply(gate));
            sources.addAll(this.crystals.apply(gate));
        }
        // The zero-point feeds count everywhere.
        sources.addAll(this.hubs.apply(gate));
        sources.addAll(this.chairs.apply(gate));
        // Feeds are drained in the order they are added here, so nodes and crystals empty before
        // any zero-point feed.
        for (final DhdBlockEntity device : this.devices.get().devicesPowering(gate)) {
            if (device.hasMasterCrystal()) {
                device.powerCell().ifPresent(cell -> sources.add(new Feed(cell, taken -> device.onPowerDrawn())));
            }
        }
        return sources;
    }
}
