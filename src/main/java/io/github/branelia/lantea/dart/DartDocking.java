package io.github.branelia.lantea.dart;

import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dart.DartShape;
import io.github.branelia.lantea.core.dart.DartTendon;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.core.jumper.JumperDocking;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.jumper.JumperRoute;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.jumper.JumperDial;
import io.github.branelia.lantea.jumper.JumperPads;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DartDockS2C;
import io.github.branelia.lantea.network.packet.DartGateS2C;
import io.github.branelia.lantea.network.packet.DartTargetsS2C;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Turns a dock request into an autopilot course: to a free charger, or into an open outgoing gate nearby. */
public final class DartDocking {

    /** Radius, in blocks, in which free chargers are looked for. */
    public static final double REACH = 48.0;

    /** How many blocks below the spot the ground is looked for. */
    private static final int GROUND_BELOW = 8;
    /**
     * How far below the spot's own height the ground may lie and still be settled on. Lower ground
     * is ignored and the spot keeps its own height.
     */
    private static final double GROUND_SLACK = 1.5;
    /** Most reachable spots per charger a route is asked for. */
    private static final int ROUTES = 6;

    /** How long an offered list of targets stays valid, in ticks. */
    private static final int OFFER_TICKS = 200;

    /** Height offsets of the spot from the charger mouth. */
    private static final double UNDER_CEILING = 1.0;
    /**
     * Drop of the back port below a sideways-facing mouth.
     */
    private static final double BY_WALL = 0.3;

    private static final double OVER_FLOOR = 1.0;

    /** Targets last offered for each dart; weak, so they go with the dart. */
    private static final Map<WraithDart, Offer> OFFERS = new WeakHashMap<>();

    private DartDocking() {}

    /** One destination: a charger to dock at, or a gate to fly into. {@code gate != null} is the gate. */
    private record Target(@Nullable BlockPos charger, @Nullable GateId gate, int metres, boolean blocked) {
        /**
         * Kind code sent to the client: 0 for a gate, 1 for a charger.
         */
        int kind() {
            return gate != null ? DartTargetsS2C.GATE : DartTargetsS2C.CHARGER;
        }
    }

    /**
     * at is the game time of the offer. A pick more than OFFER_TICKS later is refused.
     */
    private record Offer(List<Target> targets, long at) {}

    /**
     * Handles a dock request: releases a docked dart, links a still one to a charger beside it,
     * or offers the open gates and free chargers in reach.
     */
    public static void dock(ServerPlayer player, WraithDart dart) {
        // A powered-off dart refuses every request, even a release.
        if (dart.poweredOff()) {
            player.displayClientMessage(Component.translatable("lantea.dart.power.is_off"), true);
            return;
        }
        ServerLevel level = player.serverLevel();
        // A docked dart is only released; no targets are looked for.
        if (dart.charger() != null) {
            DartChargerLinks.release(level, dart);
            return;
        }
        // A still dart may link straight to a charger beside it.
        if (dart.still()) {
            dart.forgetRelease();
            DartChargerLinks.look(level, dart);
            if (dart.charger() != null) {
                player.displayClientMessage(Component.translatable("lantea.dart.autopilot.connected"), true);
                return;
            }
        }

        // Open gates nearby, unless the battery is flat.
        Optional<LanteaServerServices> services = LanteaServerServices.get(player.server);
        // With no services or a flat battery, no gates are offered and opening stays false. An
        // empty result then reports no charger.
        Gates gates = services.isEmpty() || dart.flat() ? new Gates(List.of(), false) : gates(services.get(), level, dart);
        List<WraithDartChargerBlockEntity> chargers = free(level, dart);

        // One budget prices the routes to all chargers together.
        JumperRoute.Budget budget = JumperRoute.Budget.look();
        // One planner, built once, is reused for every charger.
        JumperRoute route = route(level, dart, budget);
        List<Target> targets = new ArrayList<>();
        for (GateController gate : gates.open()) {
            targets.add(new Target(null, gate.gateId(), metres(dart, gate), false));
        }
        for (WraithDartChargerBlockEntity charger : chargers) {
            int metres = (int) Math.round(Math.sqrt(charger.getBlockPos().getCenter().distanceToSqr(dart.position())));
            // Once the budget runs out, the remaining chargers are offered as not blocked. go()
            // plans again with a fresh budget.
            boolean blocked = budget.left() && plan(level, dart, route, charger) == null;
            targets.add(new Target(charger.getBlockPos(), null, metres, blocked));
        }
        // Gates and chargers are ranked together by distance. The sort is stable, so on a tie a
        // gate stays ahead of a charger.
        targets.sort(Comparator.comparingInt(Target::metres));
        // The player is offered at most the 16 nearest targets.
        if (targets.size() > DartTargetsS2C.MOST) {
            targets = new ArrayList<>(targets.subList(0, DartTargetsS2C.MOST));
        }
        if (targets.isEmpty()) {
            // Nothing to offer: say why.
            player.displayClientMessage(Component.translatable(gates.opening()
                    ? "lantea.jumper.autopilot.opening" : "lantea.dart.autopilot.no_charger"), true);
            return;
        }
        // A lone target is flown to even if marked blocked; go() checks it again.
        if (targets.size() == 1) {
            // One target: the picker has nothing to ask.
            go(player, dart, targets.get(0));
            return;
        }

        // More than one: the client lets the player pick.
        int count = targets.size();
        int[] kinds = new int[count];
        int[] metres = new int[count];
        boolean[] blocked = new boolean[count];
        for (int i = 0; i < count; i++) {
            kinds[i] = targets.get(i).kind();
            metres[i] = targets.get(i).metres();
            blocked[i] = targets.get(i).blocked();
        }
        // This replaces any earlier offer. The indices the client sends back point into this copy.
        OFFERS.put(dart, new Offer(List.copyOf(targets), level.getGameTime()));
        LanteaNetwork.sendTo(player, new DartTargetsS2C(dart.getId(), kinds, metres, blocked));
    }

    /** Flies to the target the player picked from the last offer. */
    public static void choose(ServerPlayer player, WraithDart dart, int index) {
        // Removed before checking, so a pick is used at most once, and a rejected pick also drops
        // the offer.
        Offer offer = OFFERS.remove(dart);
        ServerLevel level = player.serverLevel();
        // A missing, out-of-range or stale pick is ignored.
        if (offer == null || index < 0 || index >= offer.targets().size()) {
            return;
        }
        // At exactly OFFER_TICKS the offer is still valid; one tick later it is stale.
        if (level.getGameTime() - offer.at() > OFFER_TICKS || dart.poweredOff()) {
            return;
        }
        go(player, dart, offer.targets().get(index));
    }

    /** One destination becomes the dart's course: into a gate's ring, or to the charger. */
    private static void go(ServerPlayer player, WraithDart dart, Target target) {
        ServerLevel level = player.serverLevel();
        if (target.gate() != null) {
            // A flat battery cannot take the dart through a gate.
            if (dart.flat()) {
                player.displayClientMessage(Component.translatable("lantea.jumper.battery.empty")
                        .withStyle(ChatFormatting.GOLD), true);
                return;
            }
            Optional<LanteaServerServices> services = LanteaServerServices.get(player.server);
            Optional<GateController> gate = services.flatMap(found -> found.controller(target.gate()));
            if (services.isEmpty() || gate.isEmpty()) {
                return;
            }
            intoGate(player, dart, services.get(), gate.get());
            return;
        }
        BlockPos at = target.charger();
        // The charger must still be loaded, free and on.
        if (!level.isLoaded(at) || !(level.getBlockEntity(at) instanceof WraithDartChargerBlockEntity charger)
                || charger.holds() || !charger.on()) {
            obstructed(player);
            return;
        }
        // A fresh budget is used, since only this one charger is priced.
        Plan plan = plan(level, dart, route(level, dart, JumperRoute.Budget.look()), charger);
        if (plan == null) {
            obstructed(player);
            return;
        }
        dart.steerTo(plan.way());
        dart.setCourseCharger(plan.charger(), new double[] { plan.x(), plan.top(), plan.z() });
        // The client follows the same route.
        LanteaNetwork.sendTo(player, new DartDockS2C(dart.getId(), plan.x(), plan.top(), plan.z(),
                (float) plan.way().heading(), plan.way().turnAt(), plan.way().points()));
        player.displayClientMessage(Component.translatable("lantea.dart.autopilot.charger"), true);
    }

    /**
     * Steers the dart into an outgoing gate whose horizon is in the player's level,
     * waiting out the surge while the gate is still settling.
     */
    private static void intoGate(ServerPlayer player, WraithDart dart,
            LanteaServerServices services, GateController gate) {
        // The gate may have closed, turned incoming or started opening since the offer.
        if (JumperDial.opening(gate) || !JumperDial.outgoing(gate)) {
            return;
        }
        if (!(gate.host() instanceof HorizonSite site) || site.horizonLevel() != player.serverLevel()) {
            return;
        }
        GateFrame frame = site.horizonFrame();
        double ox = frame.origin().x();
        double oy = frame.origin().y();
        double oz = frame.origin().z();
        int nx = frame.normalX();
        int nz = frame.normalZ();
        double ring = HorizonShape.MILKY_WAY.centreUp();
        int settling = JumperDial.surgeLeft(services, gate);
        double reach = LanteaConfig.kawooshProfile().longestReach();
        JumperAutopilot routed = route(player.serverLevel(), dart, JumperRoute.Budget.look())
                .toGate(ox, oy, oz, nx, nz, ring, settling, reach, DartShape.GATE_HULL);
        // Without a route, the autopilot must at least be able to start from here.
        if (routed == null
                && !new JumperAutopilot(ox, oy, oz, nx, nz, ring, 0, 0.0, DartShape.GATE_HULL).mayStart(
                        dart.getX(), dart.getZ())) {
            player.displayClientMessage(Component.translatable("lantea.dart.autopilot.in_front")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // No route sends the bare axis without a lead-in.
        double[] leadIn = routed == null ? new double[0] : routed.leadIn();
        // -1 goes with the empty lead-in: there is no turn point to send.
        int turnAt = routed == null ? -1 : routed.leadInTurnAt();
        DartGateS2C course = new DartGateS2C(dart.getId(), ox, oy, oz, nx, nz, ring,
                settling, reach, turnAt, leadIn);
        dart.steerTo(course.course());
        LanteaNetwork.sendTo(player, course);
        player.displayClientMessage(Component.translatable(settling > 0
                ? "lantea.jumper.autopilot.waiting" : "lantea.jumper.autopilot.on"), true);
    }

    /** Tells the player no way to the target was found. */
    private static void obstructed(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("lantea.dart.autopilot.obstructed")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * The route planner from the dart's pose; the budget is the caller's, so several
     * destinations share it.
     */
    private static JumperRoute route(ServerLevel level, WraithDart dart, JumperRoute.Budget budget) {
        // The hull radius passed is half the dart's box width.
        return new JumperRoute(space -> JumperPads.read(level, dart, space),
                dart.getX(), dart.getY(), dart.getZ(), dart.getYRot(), 0, dart.getBbWidth() / 2,
                dart.getBbHeight(), level.getMinBuildHeight(), level.getMaxBuildHeight(),
                budget, WraithDart.body(), DartShape.HEIGHT);
    }

    /**
     * Assembled gates in this dimension within range: the outgoing ones with a horizon in
     * this level, nearest first, and whether any of them is still opening.
     */
    private static Gates gates(LanteaServerServices services, ServerLevel level, WraithDart dart) {
        String dimension = level.dimension().location().toString();
        List<GateController> open = new ArrayList<>();
        boolean opening = false;
        for (GateRecord record : services.registry().all()) {
            GateLocation at = record.location();
            // Dimensions are compared by their id string as stored in the gate record.
            if (!record.assembled() || !at.dimension().equals(dimension)) {
                continue;
            }
            // Squared distance to the gate block's centre; 9216 is 96 squared, so gates up to 96
            // blocks away count.
            if (dart.position().distanceToSqr(at.x() + 0.5, at.y() + 0.5, at.z() + 0.5)
                    > 9216.0) {
                continue;
            }
            Optional<GateController> controller = services.controller(record.id());
            if (controller.isEmpty()) {
                continue;
            }
            GateController gate = controller.get();
            // An opening gate is never offered. It only sets the flag, so an empty offer can say a
            // gate is opening.
            if (JumperDial.opening(gate)) {
                opening = true;
                continue;
            }
            // Only gates whose horizon lies in this very level can be flown into from here.
            if (JumperDial.outgoing(gate) && gate.structureAssembled()
                    && gate.host() instanceof HorizonSite site && site.horizonLevel() == level) {
                open.add(gate);
            }
        }
        open.sort(Comparator.comparingInt(gate -> metres(dart, gate)));
        return new Gates(open, opening);
    }

    /** Rounded distance to the gate's horizon origin, or {@code Integer.MAX_VALUE} without a horizon. */
    private static int metres(WraithDart dart, GateController gate) {
        // Gates without a horizon sort last.
        return gate.host() instanceof HorizonSite site
                ? (int) Math.round(Math.sqrt(dart.distanceToSqr(
                        site.horizonFrame().origin().x(), site.horizonFrame().origin().y(),
                        site.horizonFrame().origin().z())))
                : Integer.MAX_VALUE;
    }

    /** One spot beside a charger and the route there. */
    private record Plan(BlockPos charger, double x, double top, double z, JumperDocking way) {}

    /**
     * Outgoing gates ready to enter, and whether any gate in range is still opening.
     */
    private record Gates(List<GateController> open, boolean opening) {}

    /**
     * The first spot beside the charger that clears the hull, reaches a port, and has a route to it.
     */
    @Nullable
    private static Plan plan(ServerLevel level, WraithDart dart, JumperRoute route,
            WraithDartChargerBlockEntity charger) {
        double[] look = DartChargerLinks.look(charger);
        double[] mouth = DartChargerLinks.mouth(charger);
        // Counts only spots that already passed clearance and port reach.
        int tried = 0;
        for (DartTendon.Spot spot : DartTendon.spots(mouth, look, dart.getYRot(), dart.getX(), dart.getZ())) {
            double own = height(mouth, look, spot.port());
            // Settle on the ground under the spot, unless it lies too far below.
            double ground = ground(level, spot.x(), spot.z(), own);
            // With own at 64.0, ground at 63.0 gives top 63.0, but ground at 62.0 lies below 62.5,
            // so top stays 64.0. Ground above own is taken as well and raises the spot.
            double top = Double.isNaN(ground) || ground < own - GROUND_SLACK ? own : ground;
            JumperFrame there = JumperFrame.of(spot.x(), top, spot.z(), (float) spot.yaw());
            if (!DartChargerLinks.clearOf(charger.getBlockPos(), there)
                || DartChargerLinks.reach(level, charger, there, spot.port()) == null) {
                continue;
            }
            // Only so many routes are tried per charger.
            if (tried++ >= ROUTES) {
                break;
            }
            JumperDocking way = route.to(spot.x(), top, spot.z(), spot.yaw());
            if (way != null) {
                return new Plan(charger.getBlockPos(), spot.x(), top, spot.z(), way);
            }
        }
        return null;
    }

    /** Height of the spot for the given port, from the charger mouth and the way it faces. */
    private static double height(double[] mouth, double[] look, DartTendon.Port port) {
        // Puts the belly port UNDER_CEILING above the mouth.
        if (port == DartTendon.Port.BELLY) {
            return mouth[1] + UNDER_CEILING - DartShape.PORT_BELLY[1];
        }
        // A mouth facing down: the back port sits UNDER_CEILING below it.
        if (look[1] < -0.5) {
            return mouth[1] - UNDER_CEILING - DartShape.PORT_BACK[1];
        }
        // A mouth facing up.
        if (look[1] > 0.5) {
            return mouth[1] - 0.5 - DartTendon.MOUTH;
        }
        // A mouth facing sideways: the back port sits BY_WALL below it.
        return mouth[1] - BY_WALL - DartShape.PORT_BACK[1];
    }

    /**
     * Top of the first collision shape from just above {@code own} down to {@code GROUND_BELOW}
     * blocks lower; NaN if none is found or a block is not loaded.
     */
    private static double ground(ServerLevel level, double x, double z, double own) {
        // Starts one block above the spot so ground a little higher is still found. With own at
        // 64.3, blocks 65 down to 57 are scanned, nine in all.
        int from = (int) Math.floor(own) + 1;
        for (int y = from; y >= from - GROUND_BELOW; y--) {
            BlockPos at = BlockPos.containing(x, y, z);
            // An unloaded block ends the search, and the spot keeps its own height.
            if (!level.isLoaded(at)) {
                return Double.NaN;
            }
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            if (!shape.isEmpty()) {
                // The top of the shape, not of the block: a bottom slab at y 63 gives 63.5.
                return at.getY() + shape.max(Direction.Axis.Y);
            }
        }
        return Double.NaN;
    }

    /** Loaded chargers that are free and on, within {@code REACH} of the dart, nearest first. */
    private static List<WraithDartChargerBlockEntity> free(ServerLevel level, WraithDart dart) {
        // ceil(48 / 16) = 3, so a 7 by 7 square of chunks around the dart is searched.
        int chunks = (int) Math.ceil(REACH / 16.0);
        ChunkPos at = dart.chunkPosition();
        List<WraithDartChargerBlockEntity> found = new ArrayList<>();
        for (int cx = at.x - chunks; cx <= at.x + chunks; cx++) {
            for (int cz = at.z - chunks; cz <= at.z + chunks; cz++) {
                // Only chunks already present are looked at, so the search never loads one.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity instanceof WraithDartChargerBlockEntity charger && !entity.isRemoved()
                            && !charger.holds() && charger.on()
                            && entity.getBlockPos().getCenter().distanceToSqr(dart.position())
                                    <= REACH * REACH) {
                        found.add(charger);
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(c -> c.getBlockPos().getCenter().distanceToSqr(dart.position())));
        return found;
    }
}
