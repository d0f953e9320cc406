package io.github.branelia.lantea.server.chair;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.server.energy.DhdGatePower;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

/**
 * Tracks which loaded control chairs feed which gates. A chair can be linked to a gate explicitly; a gate with a known location also draws on loaded chairs near it. Linked chairs are held weakly so a removed chair is not kept alive here.
 */
public final class ChairGateLinks {

    /**
     * At most one linked chair per gate; linking again replaces the earlier one.
     */
    private final Map<GateId, WeakReference<ControlChairBlockEntity>> links = new HashMap<>();
    // The chairs currently loaded on the server.
    private final Set<ControlChairBlockEntity> loaded =
            Collections.newSetFromMap(new IdentityHashMap<>());
    // Looks up where a gate stands, for finding chairs near it.
    private final Function<GateId, Optional<GateLocation>> gates;

    public ChairGateLinks(Function<GateId, Optional<GateLocation>> gates) {
        this.gates = gates;
    }

    /**
     * Registers a loaded chair.
     */
    public void attach(ControlChairBlockEntity chair) {
        loaded.add(chair);
    }

    /**
     * Forgets a chair that unloads or is removed.
     */
    public void detach(ControlChairBlockEntity chair) {
        loaded.remove(chair);
    }

    public void link(GateId gate, ControlChairBlockEntity chair) {
        links.put(gate, new WeakReference<>(chair));
    }

    public void unlink(GateId gate) {
        links.remove(gate);
    }

    /**
     * The chair linked to this gate, if it is still present; a stale link is dropped.
     */
    public Optional<ControlChairBlockEntity> chair(GateId gate) {
        WeakReference<ControlChairBlockEntity> link = links.get(gate);
        ControlChairBlockEntity chair = link == null ? null : link.get();
        // A cleared reference and a chair flagged removed both drop the link, so it is not looked
        // at again.
        if (chair == null || chair.isRemoved()) {
            links.remove(gate);
            return Optional.empty();
        }
        return Optional.of(chair);
    }

    /**
     * The charged modules that may feed this gate: the linked chair first, then loaded chairs in the gate's dimension within 64 blocks of the gate's middle, nearest first.
     */
    public List<DhdGatePower.Feed> feeds(GateId gate) {
        List<ControlChairBlockEntity> chairs = new ArrayList<>();
        chair(gate).ifPresent(chairs::add);
        // Add the chairs near the gate's location.
        Optional<GateLocation> at = gates.apply(gate);
        if (at.isPresent()) {
            // The middle is centred on the gate's stored block and raised 3.5 blocks above it.
            net.minecraft.world.phys.Vec3 middle = new net.minecraft.world.phys.Vec3(
                    at.get().x() + 0.5,
                    at.get().y() + 3.5,
                    at.get().z() + 0.5
            );
            // Compared against squared distance, so 64 blocks.
            final double reach = 4096.0;
            List<ControlChairBlockEntity> near = new ArrayList<>();
            for (ControlChairBlockEntity chair : loaded) {
                if (chair.isRemoved()
                        || chair.getLevel() == null
                        || chairs.contains(chair)) {
                    continue;
                }
                // Dimensions are compared as location strings against the stored gate dimension.
                if (chair.getLevel().dimension().location().toString().equals(at.get().dimension())
                        && chair.axis().distanceToSqr(middle) <= reach
                ) {
                    near.add(chair);
                }
            }
            // The linked chair first stays fixed; only the others are sorted near to far.
            near.sort(java.util.Comparator.comparingDouble(
                    candidate -> candidate.axis().distanceToSqr(middle)
            ));
            chairs.addAll(near);
        }
        List<DhdGatePower.Feed> feeds = new ArrayList<>();
        // Only modules holding more than zero become feeds. Chairs with no module or an empty one
        // are skipped, and the order is kept.
        for (ControlChairBlockEntity chair : chairs) {
            chair.moduleCell()
                    .filter(cell -> cell.stored() > 0L)
                    .ifPresent(cell -> feeds.add(new DhdGatePower.Feed(cell, chair::moduleDrawn)));
        }
        return feeds;
    }

    /**
     * The charged modules of chairs in the given dimension within reach of a point, nearest first.
     */
    public List<DhdGatePower.Near> near(String dimension, net.minecraft.world.phys.Vec3 point, double reach) {
        List<ControlChairBlockEntity> near = new ArrayList<>();
        for (ControlChairBlockEntity chair : loaded) {
            if (chair.isRemoved()
                    || chair.getLevel() == null
                    || !chair.getLevel().dimension().location().toString().equals(dimension)
                    || chair.axis().distanceToSqr(point) > reach * reach) {
                continue;
            }
            near.add(chair);
        }
        near.sort(java.util.Comparator.comparingDouble(c -> c.axis().distanceToSqr(point)));
        List<DhdGatePower.Near> feeds = new ArrayList<>();
        for (ControlChairBlockEntity chair : near) {
            var cell = chair.moduleCell().filter(candidate -> candidate.stored() > 0L);
            if (cell.isEmpty()) {
                continue;
            }
            feeds.add(new DhdGatePower.Near(
                    chair.getBlockPos(),
                    Math.sqrt(chair.axis().distanceToSqr(point)),
                    true,
                    new DhdGatePower.Feed(cell.get(), chair::moduleDrawn)
            ));
        }
        return feeds;
    }
}
