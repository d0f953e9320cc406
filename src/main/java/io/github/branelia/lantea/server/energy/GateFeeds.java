package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.energy.FeedKind;
import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.core.energy.GateFeed;
import io.github.branelia.lantea.core.energy.PowerLack;
import io.github.branelia.lantea.core.hub.HubPlan;
import io.github.branelia.lantea.core.hub.HubSight;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

/**
 * The feed reading — one place that asks what a gate is fed through, rather than each asker
 * carrying its own short list.
 *
 * <p>{@link #first} reads every source including the DHD's crystals and modules, while
 * {@link #outside} leaves those out. The same reading is surfaced two more ways:
 * <ul>
 *   <li>{@link #seenBy} lists the things a hub powers or is connected to — each a {@link HubSight};</li>
 *   <li>{@link #lack} names why a gate is unpowered.</li>
 * </ul>
 *
 * <p>Every answer comes back as a {@link GateFeed}.
 */
public final class GateFeeds {

    private GateFeeds() {}

    /**
     * @return the live feed reading for a gate, in this order — an adjacent node, then a DHD
     *     crystal, then a ZPM hub or a chair, then a DHD module, then a cabled energy buffer,
     *     then the charge its capacitor holds
     */
    public static GateFeed first(LanteaServerServices services, GateId gate) {
        Optional<GateController> controller = services.controller(gate);
        if (controller.isEmpty()) {
            return GateFeed.ASLEEP; // no controller for this gate
        }
        // A missing controller is checked first, so it reads ASLEEP even when energy is not
        // required.
        if (!LanteaConfig.energyRequired()) {
            return GateFeed.FREE;
        }
        GateFeed nodes = sum(FeedKind.NODES, services.powerNodes(gate));
        if (nodes.stored() > 0) {
            return nodes; // a live node is authoritative
        }
        // The first crystal holding charge wins on its own. Crystals are not summed the way nodes
        // are.
        for (DhdGatePower.Feed crystal : services.dhd().powerCrystals(gate)) {
            if (crystal.cell().stored() > 0) {
                return new GateFeed(FeedKind.CRYSTAL, crystal.cell().stored(), crystal.cell().capacity());
            }
        }
        // The outside reading is taken once and used on both sides of the module check. Hub and
        // chair win over modules, while cables, capacitor and none rank below them.
        GateFeed outside = outside(services, gate, controller.get());
        // a hub or chair feed comes before the DHD's modules; any other outside feed comes after
        if (outside.kind() == FeedKind.HUB || outside.kind() == FeedKind.CHAIR) {
            return outside;
        }
        for (DhdBlockEntity device : services.dhd().devicesPowering(gate)) {
            // A module counts only on a DHD with a master crystal. The first one whose cell holds
            // charge is used.
            if (device.hasMasterCrystal()) {
                Optional<EnergyCell> cell = device.powerCell();
                if (cell.isPresent() && cell.get().stored() > 0L) {
                    return new GateFeed(FeedKind.MODULE, cell.get().stored(), cell.get().capacity());
                }
            }
        }
        // With no charged module, the outside reading stands, even when it is NONE.
        return outside;
    }

    /**
     * @param gate the gate id
     * @return the live feed reading, with the DHD's crystals and modules left out
     */
    public static GateFeed outside(LanteaServerServices services, GateId gate) {
        Optional<GateController> controller = services.controller(gate);
        if (controller.isEmpty()) {
            return GateFeed.ASLEEP;
        }
        if (!LanteaConfig.energyRequired()) {
            return GateFeed.FREE;
        }
        return outside(services, gate, controller.get());
    }

    /**
     * @param services this server's routing seam
     * @param gate the gate id
     * @param outside a feed reading made by {@link #outside} — the same one the caller already
     *     has, so the two never ask twice
     * @return why this gate is unpowered, or {@link PowerLack#NONE} when it is powered or has no
     *     known location or nearby hub
     */
    public static PowerLack lack(LanteaServerServices services, GateId gate, GateFeed outside) {
        if (outside.powered()) {
            return PowerLack.NONE;
        }
        Optional<GateLocation> at = services.registry().byId(gate).map(GateRecord::location);
        Optional<ZpmHubBlockEntity> hub = services.hubs().nearest(gate);
        return at.isEmpty() || hub.isEmpty()
                ? PowerLack.NONE
                : PowerLack.of(false, Math.sqrt(hub.get().middle().distanceToSqr(ZpmHubs.middleOf(at.get()))),
                hub.get().stored() <= 0, HubPlan.GATE_REACH);
    }

    /**
     * The things one hub powers or is connected to, for the HUD to draw over the room.
     *
     * @param hub the hub to read
     * @return at most twelve things — powered ones first, then connected; empty when nothing is
     *     in range
     */
    public static List<HubSight> seenBy(LanteaServerServices services, ZpmHubBlockEntity hub) {
        if (hub.getLevel() == null) {
            return List.of(); // the hub is not in a level
        }
        String dimension = hub.getLevel().dimension().location().toString();
        Vec3 at = hub.middle();
        List<GateRecord> near = new ArrayList<>();
        for (GateRecord record : services.registry().all()) {
            if (!record.location().dimension().equals(dimension)) {
                continue; // a hub powers its own dimension and no other
            }
            // The test is strictly greater than 64, so a gate exactly 64 blocks away is in range.
            if (ZpmHubs.middleOf(record.location()).distanceTo(at) > HubPlan.GATE_REACH
                    || !services.controller(record.id())
                    .map(GateController::structureAssembled).orElse(false)) {
                continue; // out of the 64-block range, or its gate is not built
            }
            near.add(record);
        }
        // Gates are sorted nearest first, so each list holds gates nearest first, with pads added
        // after them unsorted.
        near.sort(Comparator.comparingDouble(
                record -> ZpmHubs.middleOf(record.location()).distanceToSqr(at)));
        // built into two lists and then joined, so powered things come first
        List<HubSight> powering = new ArrayList<>();
        List<HubSight> connected = new ArrayList<>();
        for (GateRecord record : near) {
            GateFeed first = first(services, record.id());
            List<ZpmHubBlockEntity> feeding = services.hubs().feeding(record.id());
            boolean drawing = hub.gaveLately(record.id());
            // whether this hub is the first of the hubs feeding the gate
            boolean poweringNow = !feeding.isEmpty() && feeding.get(0) == hub;
            boolean hubPowers = HubSight.powering(drawing, hub.stored(),
                    first.powered() ? first.kind() : FeedKind.NONE, poweringNow);
            List<HubSight> seen = hubPowers ? powering : connected;
            seen.add(new HubSight(HubSight.Thing.STARGATE,
                    metres(ZpmHubs.middleOf(record.location()), at), hubPowers, drawing));
            // A gate's DHDs share its powered and drawing flags and go into the same list.
            for (DhdBlockEntity dhd : services.dhd().devicesPowering(record.id())) {
                seen.add(new HubSight(HubSight.Thing.DHD, metres(dhd.getBlockPos().getCenter(), at),
                        hubPowers, drawing));
            }
        }
        for (JumperPadBlockEntity pad : services.hubs().padsNear(dimension, at, 64.0)) {
            boolean drawing = hub.gavePadLately(pad.getBlockPos());
            HubSight.Thing thing = pad.pad() == JumperBattery.Pad.LANTEAN_SLIM
                    ? HubSight.Thing.JUMPER_PAD_SLIM : HubSight.Thing.JUMPER_PAD;
            (drawing ? powering : connected).add(new HubSight(thing, metres(pad.top(), at),
                    drawing, drawing));
        }
        List<HubSight> seen = new ArrayList<>(powering);
        seen.addAll(connected);
        // Capped at twelve entries. Powered ones are kept ahead of connected ones, so the
        // connected tail is cut first.
        return seen.size() <= 12 ? seen : List.copyOf(seen.subList(0, 12));
    }

    private static int metres(Vec3 from, Vec3 to) {
        // Rounded to the nearest whole block.
        return (int) Math.round(from.distanceTo(to));
    }

    /**
     * Shared by {@link #outside(LanteaServerServices, GateId)} and {@link #first}, taking the
     * controller they already found.
     */
    private static GateFeed outside(LanteaServerServices services, GateId gate, GateController controller) {
        // an adjacent node is the gate's own infrastructure
        GateFeed nodes = sum(FeedKind.NODES, services.powerNodes(gate));
        if (nodes.stored() > 0) {
            return nodes;
        }
        GateFeed hub = sum(FeedKind.HUB, services.hubs().feeds(gate));
        if (hub.stored() > 0) {
            return hub;
        }
        GateFeed chair = sum(FeedKind.CHAIR, services.chairLinks().feeds(gate));
        if (chair.stored() > 0) {
            return chair;
        }
        // an energy buffer that is supplied or holds charge reads as cabled
        boolean cabled = controller.host().energyBuffer()
                .map(buffer -> buffer.supply() > 0 || buffer.stored() > 0)
                .orElse(false);
        // Only a buffer that is supplied or holds charge counts. An empty, unsupplied buffer falls
        // through to the capacitor.
        if (cabled) {
            // Cables report zero for both stored and capacity.
            return new GateFeed(FeedKind.CABLES, 0L, 0L);
        }
        // otherwise fall back on what the gate's capacitor still holds
        long held = services.power().capacitors().map(store -> store.stored(gate)).orElse(0L);
        if (held <= 0) {
            return GateFeed.NONE;
        }
        // a gate with a cable at its junction reads as cabled rather than running on its capacitor
        boolean plugged = controller.host() instanceof StargateControllerBlockEntity gateBlock
                && gateBlock.cableAtJunction();
        // A junction cable changes a capacitor reading to CABLES only when the capacitor holds
        // charge. An empty capacitor gives NONE even with a cable present. The capacitor's
        // capacity here is a fixed figure, not one read from the store.
        return plugged ? new GateFeed(FeedKind.CABLES, 0L, 0L)
                : new GateFeed(FeedKind.CAPACITOR, held, GateCapacitor.CAPACITY);
    }

    /**
     * Every feed's charge and capacity are added. Capacity counts even from empty cells.
     */
    private static GateFeed sum(FeedKind kind, List<DhdGatePower.Feed> feeds) {
        long stored = 0;
        long capacity = 0;
        for (DhdGatePower.Feed feed : feeds) {
            stored += feed.cell().stored();
            capacity += feed.cell().capacity();
        }
        return new GateFeed(kind, stored, capacity);
    }
}
