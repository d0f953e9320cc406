package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.energy.EnergyCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

/**
 * Tracks the loaded ZPM hubs and jumper pads, and finds which hubs feed which gate. A hub feeds a
 * gate when it is in the same dimension, holds energy, and its middle lies within 64 blocks of the
 * gate's middle. Hubs and pads register themselves instead of being scanned for.
 */
public final class ZpmHubs {
    /**
     * Identity set, so a block entity is registered once by reference, whatever its equals does.
     */
    private final Set<ZpmHubBlockEntity> loaded = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Function<GateId, Optional<GateLocation>> gates;

    public ZpmHubs(Function<GateId, Optional<GateLocation>> gates) {
        this.gates = gates;
    }

    public void attach(ZpmHubBlockEntity hub) {
        loaded.add(hub);
    }

    public void detach(ZpmHubBlockEntity hub) {
        loaded.remove(hub);
    }

    private final Set<JumperPadBlockEntity> pads = Collections.newSetFromMap(new IdentityHashMap<>());

    public void attach(JumperPadBlockEntity pad) {
        pads.add(pad);
    }

    public void detach(JumperPadBlockEntity pad) {
        pads.remove(pad);
    }

    /** The pads whose top lies within {@code reach} of {@code point} in {@code dimension}, nearest first. */
    public List<JumperPadBlockEntity> padsNear(String dimension, Vec3 point, double reach) {
        // Compares squared distances to avoid square roots.
        return pads.stream()
                .filter(pad -> !pad.isRemoved() && pad.getLevel() != null
                        && pad.getLevel().dimension().location().toString().equals(dimension)
                        && pad.top().distanceToSqr(point) <= reach * reach)
                .sorted(Comparator.comparingDouble(pad -> pad.top().distanceToSqr(point)))
                .toList();
    }

    /** Every registered hub that is not removed and sits in a level. */
    public List<ZpmHubBlockEntity> loaded() {
        return loaded.stream().filter(hub -> !hub.isRemoved() && hub.getLevel() != null).toList();
    }

    /** The point of a gate that hub distances are measured from. */
    public static Vec3 middleOf(GateLocation at) {
        // Centre of the base block in x and z, 3.5 above its y. E.g. (10, 64, -3) gives (10.5,
        // 67.5, -2.5).
        return new Vec3(at.x() + 0.5, at.y() + 3.5, at.z() + 0.5);
    }

    /** The loaded hub nearest to this gate in its dimension, charged or not. */
    public Optional<ZpmHubBlockEntity> nearest(GateId gate) {
        Optional<GateLocation> at = gates.apply(gate);
        if (at.isEmpty()) {
            return Optional.empty();
        }
        Vec3 middle = middleOf(at.get());
        // Level is non-null here because loaded() already drops hubs without a level.
        return loaded().stream()
                .filter(hub -> hub.getLevel().dimension().location().toString().equals(at.get().dimension()))
                .min(Comparator.comparingDouble(hub -> hub.middle().distanceToSqr(middle)));
    }

    /** A feed for every hub feeding this gate; drawing from one records it gave to the gate. */
    public List<DhdGatePower.Feed> feeds(GateId gate) {
        var feeds = new ArrayList<DhdGatePower.Feed>();
        for (ZpmHubBlockEntity hub : feeding(gate)) {
            // Each draw from this feed is recorded on the hub through gaveTo.
            feeds.add(new DhdGatePower.Feed(cell(hub), taken -> hub.gaveTo(gate)));
        }
        return feeds;
    }

    /** Every charged hub in reach of this gate in its dimension, nearest first. */
    public List<ZpmHubBlockEntity> feeding(GateId gate) {
        Optional<GateLocation> at = gates.apply(gate);
        // With no hubs registered, the location lookup is skipped.
        if (at.isEmpty() || loaded.isEmpty()) {
            return List.of();
        }
        Vec3 middle = middleOf(at.get());
        // 64 blocks, squared
        double reach = 4096.0;
        List<ZpmHubBlockEntity> near = new ArrayList<>();
        for (ZpmHubBlockEntity hub : loaded) {
            if (!hub.isRemoved() && hub.getLevel() != null
                    && hub.getLevel().dimension().location().toString().equals(at.get().dimension())
                    && hub.middle().distanceToSqr(middle) <= reach
                    && hub.stored() > 0) {
                near.add(hub);
            }
        }
        near.sort(Comparator.comparingDouble(hub -> hub.middle().distanceToSqr(middle)));
        return near;
    }

    /** Every charged hub within {@code reach} of {@code point} in {@code dimension}, nearest first. */
    public List<DhdGatePower.Near> near(String dimension, Vec3 point, double reach) {
        List<ZpmHubBlockEntity> near = new ArrayList<>();
        for (ZpmHubBlockEntity hub : loaded) {
            if (!hub.isRemoved() && hub.getLevel() != null && hub.stored() > 0
                    && hub.getLevel().dimension().location().toString().equals(dimension)
                    && hub.middle().distanceToSqr(point) <= reach * reach) {
                near.add(hub);
            }
        }
        near.sort(Comparator.comparingDouble(hub -> hub.middle().distanceToSqr(point)));
        var feeds = new ArrayList<DhdGatePower.Near>();
        for (ZpmHubBlockEntity hub : near) {
            // The distance is reported unsquared. Draws through this feed record nothing on the
            // hub.
            feeds.add(new DhdGatePower.Near(hub.getBlockPos(), Math.sqrt(hub.middle().distanceToSqr(point)),
                    false, new DhdGatePower.Feed(cell(hub), taken -> {})));
        }
        return feeds;
    }

    /** The hub as an energy cell. */
    private static EnergyCell cell(ZpmHubBlockEntity hub) {
        // A live view that reads the hub on every call instead of keeping a snapshot.
        return new EnergyCell() {
            @Override
            public long stored() {
                return hub.stored();
            }

            @Override
            public long capacity() {
                return hub.capacity();
            }

            @Override
            public long extract(long amount, boolean simulate) {
                return hub.extract(amount, simulate);
            }
        };
    }
}
