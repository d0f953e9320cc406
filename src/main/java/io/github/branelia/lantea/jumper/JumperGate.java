package io.github.branelia.lantea.jumper;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.connection.ConnectionState;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.core.shield.ShieldHitSound;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.transit.CrossingDirection;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonCrossing;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.TransitAction;
import io.github.branelia.lantea.core.transit.TransitGeometry;
import io.github.branelia.lantea.core.transit.TransitJourney;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.WormholeTravelS2C;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.chair.GatesSeen;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.heliopolis.FourRacesGift;
import io.github.branelia.lantea.server.transit.GateDeath;
import io.github.branelia.lantea.server.transit.HorizonSite;
import io.github.branelia.lantea.server.transit.ShieldStrike;
import io.github.branelia.lantea.server.transit.UnseenTravellers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Flying a gate craft through an open Stargate's horizon.
 *
 * <p>Each server tick the craft's body is sampled against every connected,
 * assembled Milky Way gate nearby; a crossing in the travelling direction
 * carries the craft and everyone aboard to the far gate, while a refused
 * crossing holds the craft back at the horizon.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperGate {
    /** How far from a gate, beyond the craft's own length, it is still sampled. */
    private static final double WATCHED = 16;
    private static final double MIDDLE = 0.5;
    /** Whether the whole hull, not just its front, has to pass the horizon. */
    public static volatile boolean wholeThrough;
    /** Radius around the horizon's centre within which a hull is drawn in. */
    private static final double SWALLOWS = HorizonShape.MILKY_WAY.halfWidth() + 0.3;
    private static final double CLEAR = 0.3;
    /** Ticks after arrival before the outgoing gate of a trip is closed. */
    static final int CLOSE_AFTER = 100;
    /** A refused pilot is told at most this often, in ticks. */
    private static final int SAY_EVERY = 40;
    /** Per-craft previous body samples, so crossings are sweep-detected. */
    private static final Map<GateCraft, Map<GateId, HorizonCrossing.Footprint>> SAMPLES =
            new WeakHashMap<>();
    /** Previous tick's position per craft. */
    private static final Map<GateCraft, Vec3> LOOKED_FROM = new WeakHashMap<>();
    /** A craft moving farther than this in one tick is getting put somewhere, not driving. */
    private static final double PUT_THERE = 8;

    /** Tick of the last refusal message, per craft. */
    private static final Map<GateCraft, Long> SAID = new WeakHashMap<>();

    /**
     * Per craft, the tick until which a pilot's move reports far from the craft
     * are answered with the server's position, after it was turned through a gate.
     */
    private static final Map<GateCraft, Long> AWAITED = new WeakHashMap<>();

    /** A pilot reporting within this distance of the craft ends the wait early. */
    private static final double AWAITED_NEAR = 8;
    /** How long, in ticks, a pilot's reports are awaited after a turn through. */
    private static final int AWAITED_TICKS = 100;

    /**
     * Gate closes due after crafts have stepped out, checked every server tick.
     */
    private static final List<Closing> CLOSING = new ArrayList<>();
    /**
     * Crafts held inside a wormhole. Keys are weak, so a craft no longer referenced elsewhere
     * drops out.
     */
    private static final Map<GateCraft, Inside> INSIDE = new WeakHashMap<>();

    /**
     * Per craft in a wormhole, how many of the pilot's move reports landed within
     * {@link #THERE} of the craft.
     */
    private static final Map<GateCraft, Integer> HEARD_THERE = new WeakHashMap<>();

    /** Reports within {@link #THERE} needed before the pilot counts as there. */
    private static final int PILOT_TICKS_THERE = 5;

    /** Per craft, the tick at which its arrival first waited on the pilot. */
    private static final Map<GateCraft, Long> DUE_OUT = new WeakHashMap<>();

    /** Longest an arrival waits, in ticks, for the pilot to be there. */
    private static final int AWAIT_PILOT_TICKS = 90;

    /** Within this of the craft, a pilot's move report counts as being there. */
    private static final double THERE = 0.1;

    /** A close of an outgoing gate, due at the given tick. */
    private record Closing(GateId gate, ConnectionId connection, long at) {}

    /**
     * A craft's journey through a wormhole.
     *
     * @param closes the gate to shut behind the trip, else {@code null}
     */
    record Trip(TransitJourney journey, BooleanSupplier open, @Nullable ConnectionId connection,
            @Nullable GateId closes, boolean rerouted, @Nullable GateId arrivesAt, boolean intergalactic) {
        /** A trip that was not rerouted, has no known arrival gate and stays in this galaxy. */
        Trip(TransitJourney journey, BooleanSupplier open, @Nullable ConnectionId connection,
                @Nullable GateId closes) {
            // Defaults: not rerouted, no arrival gate, not intergalactic.
            this(journey, open, connection, closes, false, null, false);
        }
    }

    /** Whether the trip's arrival gate has its shield up and takes the craft's strike. */
    private static boolean strikesShield(LanteaServerServices services, Trip trip) {
        // Without a known arrival gate the shield is never struck or even asked about.
        return trip.arrivesAt() != null && services.transit()
                .strikeShield(trip.arrivesAt(), ShieldCrystal.Hit.JUMPER, ShieldHitSound.HUGE);
    }

    /**
     * A craft held inside a wormhole: its trip, everyone carried, and those of
     * them who were already invisible before entering.
     */
    private record Inside(Trip trip, List<Entity> aboard, Set<UUID> unseen) {}

    private JumperGate() {
    }

    /** Whether a craft at this position is heading into the gate's horizon. */
    public static boolean goingInto(BlockPos controller, Direction facing, double x, double y, double z) {
        // Uses a hull half-length of 5 and a hull middle 1.335 above the craft's position.
        return goingInto(controller, facing, x, y, z, 5, 1.335, wholeThrough);
    }

    public static boolean goingInto(BlockPos controller, Direction facing, double x, double y, double z,
                             double halfLength, double hullMiddle, boolean whole) {
        Direction across = facing.getClockWise();
        double gx = controller.getX() + 0.5;
        double gy = controller.getY() + HorizonShape.MILKY_WAY.centreUp();
        double gz = controller.getZ() + 0.5;
        // ahead is the signed distance along the gate's facing, and aside the distance across it,
        // both measured from the controller's block centre.
        double ahead = (x - gx) * facing.getStepX() + (z - gz) * facing.getStepZ();
        double aside = (x - gx) * across.getStepX() + (z - gz) * across.getStepZ();
        // Without whole, the window starts at the horizon plane. With whole and a half-length of
        // 5, ahead may be anywhere in [-6, 6].
        double behind = whole ? -(halfLength + 1) : 0;
        // The distance from the horizon's centre is taken at the hull's middle height, y +
        // hullMiddle.
        return ahead >= behind && ahead <= halfLength + 1
                && Math.hypot(aside, y + hullMiddle - gy) <= SWALLOWS;
    }

    /**
     * Samples one craft against every nearby connected gate and acts on the first
     * horizon crossing found.
     */
    public static void tick(GateCraft craft) {
        Entity jumper = craft.craft();
        if (!(jumper.level() instanceof ServerLevel level)) {
            return;
        }

        Optional<LanteaServerServices> found = LanteaServerServices.get(level.getServer());
        if (found.isEmpty()) {
            return;
        }
        LanteaServerServices services = found.get();
        long now = services.tickCount();
        String dimension = level.dimension().location().toString();

        // A craft that moved too far since the last tick was placed, not flown:
        // its old samples no longer describe a sweep.
        Vec3 lookedFrom = LOOKED_FROM.put(craft, jumper.position());

        // A null lookedFrom (first tick for this craft) keeps the old samples. A jump over
        // PUT_THERE, say 20 blocks, gives no previous footprint for any gate.
        Map<GateId, HorizonCrossing.Footprint> before =
                lookedFrom != null && lookedFrom.distanceTo(jumper.position()) > PUT_THERE
                        ? Map.of() : SAMPLES.getOrDefault(craft, Map.of());

        double halfLength = craft.halfLength();
        Map<GateId, HorizonCrossing.Footprint> seen = new HashMap<>();
        for (GateRecord record : services.registry().all()) {
            GateLocation at = record.location();
            if (!at.dimension().equals(dimension)) {
                continue;
            }
            // Distance is measured to the controller's bottom centre. For a half-length of 5,
            // gates farther than 16 + 10 = 26 blocks are not sampled.
            if (jumper.position().distanceTo(new Vec3(at.x() + 0.5, at.y(), at.z() + 0.5))
                    > WATCHED + 2 * halfLength) {
                continue;
            }
            Optional<GateController> controller = services.controller(record.id());
            // Only gates that are connected, assembled, hosted by a HorizonSite and whose vortex
            // is not active at this tick are sampled.
            if (controller.isEmpty()
                    || !(controller.get().phase() instanceof GatePhase.Connected connected)
                    || !controller.get().structureAssembled()
                    || !(controller.get().host() instanceof HorizonSite site)
                    || site.vortexActive(now)) {
                continue;
            }
            GateFrame frame = site.horizonFrame();
            Vector3 local = frame.toLocal(new Vector3(jumper.getX(), jumper.getY(), jumper.getZ()));
            // With wholeThrough, the sampled depth is shifted by halfLength, so the crossing
            // registers halfLength away from the craft's centre rather than at it.
            double depth = local.z() + (wholeThrough ? halfLength : 0);
            // The footprint spans the hull's height above its position, with a half-width of 0.5
            // across the horizon.
            HorizonCrossing.Footprint footprint = new HorizonCrossing.Footprint(
                    local.x(), depth, local.y(), local.y() + craft.hullHeight(), 0.5);
            HorizonCrossing.Footprint previous = before.get(record.id());
            // The sample is stored before detection, so it is kept even when the crossing leads to
            // no action.
            seen.put(record.id(), footprint);
            CrossingDirection direction = HorizonCrossing.detect(HorizonShape.MILKY_WAY, previous, footprint);

            TransitAction action = TransitAction.forCrossing(connected.role(), direction);
            if (action == TransitAction.NONE) {
                continue;
            }

            // The map stored here is the same object as seen, so the holdBack results put into
            // seen below still replace this tick's sample. No later gate is sampled this tick, so
            // next tick only has samples for gates reached so far.
            SAMPLES.put(craft, seen);

            if (action == TransitAction.KILL) {
                seen.put(record.id(), holdBack(craft, frame, previous, "lantea.transit.one_way", now));
                return;
            }

            if (craft.drivesOut()) {
                seen.put(record.id(), holdBack(craft, frame, previous, "lantea.jumper.gate.drives_out", now));
                return;
            }

            // Without a far end to step out at, a connection to beyond refuses the
            // craft; any other unresolved connection lets it fly on.
            Optional<Far> far = farEnd(services, controller.get(), connected);
            if (far.isEmpty()) {
                // A connection that is not to beyond and has no far end lets the craft fly through
                // the horizon untouched.
                if (!toBeyond(services, connected)) {
                    continue;
                }
                seen.put(record.id(), holdBack(craft, frame, previous, "lantea.transit.exit_obstructed", now));
                return;
            }

            // Velocity is the movement since the last tick, taken from the previous-position
            // fields.
            Vector3 velocity = new Vector3(
                    jumper.getX() - jumper.xo,
                    jumper.getY() - jumper.yo,
                    jumper.getZ() - jumper.zo
            );

            ConnectionId connection = connected.connection();
            // Only the outgoing end schedules a close after the trip. The far gate is remembered
            // so its shield can be checked on arrival.
            Trip trip = new Trip(
                    TransitJourney.departing(
                            now, services.connections().travelTicks(connection, LanteaConfig.transitTravelTicks())),
                    () -> open(services, connection), connection,
                    connected.role() == ConnectionRole.OUTGOING ? record.id() : null,
                    services.connections().rerouted(connection),
                    far.get().gate(),
                    services.connections().intergalactic(connection));
            // When the craft does not fit at the far gate, nothing is moved and the craft is held
            // back at this horizon instead.
            if (!travel(craft, frame, far.get()
                    .level(), far.get().frame(), velocity, record.id(), far.get().gate(), trip)) {
                seen.put(record.id(), holdBack(craft, frame, previous, "lantea.transit.exit_obstructed", now));
            }
            // At most one gate acts per tick. A successful travel has already dropped this craft's
            // samples.
            return;
        }

        SAMPLES.put(craft, seen);
    }

    /** The far end of a resolved wormhole: its gate, where a craft lands. */
    record Far(GateId gate, ServerLevel level, GateFrame frame) {}

    /** Whether the gate's connection leads to beyond. */
    private static boolean toBeyond(LanteaServerServices services, GatePhase.Connected phase) {
        return services.connections().all().stream()
                .anyMatch(candidate -> candidate.id().equals(phase.connection())
                        && candidate.isToBeyond());
    }

    /** The connected gate at the other end of this gate's connection, if it has a horizon to step out of. */
    private static Optional<Far> farEnd(LanteaServerServices services, GateController gate, GatePhase.Connected phase) {
        // The other end counts only while it holds the same connection and has a horizon level to
        // place the craft in.
        Optional<GateConnection> connection = services.connections().all().stream()
                .filter(candidate -> candidate.id().equals(phase.connection()))
                .findFirst();
        if (connection.isEmpty()) {
            return Optional.empty();
        }
        Optional<GateController> other = services.controller(connection.get().otherEnd(gate.gateId()));
        if (other.isEmpty()
                || !(other.get().phase() instanceof GatePhase.Connected far)
                || !far.connection().equals(phase.connection())
                || !(other.get().host() instanceof HorizonSite site)
                || site.horizonLevel() == null) {
            return Optional.empty();
        }
        return Optional.of(new Far(other.get().gateId(), site.horizonLevel(), site.horizonFrame()));
    }

    /** Whether the connection is still open. */
    private static boolean open(LanteaServerServices services, ConnectionId id) {
        // This is read every tick while a craft is inside, by scanning all connections.
        return services.connections().all().stream()
                .anyMatch(connection -> connection.id().equals(id)
                        && connection.state() == ConnectionState.OPEN);
    }

    /** Whether a craft is currently inside this connection's wormhole. */
    public static boolean carries(ConnectionId connection) {
        return INSIDE.values().stream()
                .anyMatch(inside -> connection.equals(inside.trip().connection()));
    }

    static boolean travel(GateCraft jumper, GateFrame from, ServerLevel to, GateFrame far,
                          Vector3 velocity, @Nullable GateId fromGate, @Nullable GateId toGate) {
        return travel(jumper, from, to, far, velocity, fromGate, toGate, null);
    }

    /**
     * Moves the craft, its seated riders and everyone standing aboard out at the
     * far gate. Returns {@code false}, moving nothing, when the craft does not fit
     * there.
     */
    static boolean travel(GateCraft craft, GateFrame from, ServerLevel to, GateFrame far,
                          Vector3 velocity, @Nullable GateId fromGate, @Nullable GateId toGate,
                          @Nullable Trip trip) {
        Entity jumper = craft.craft();
        TransitGeometry.ExitPose exit = TransitGeometry.exit(
                from,
                far,
                new Vector3(jumper.getX(), jumper.getY(), jumper.getZ()),
                velocity,
                jumper.getYRot(),
                craft.halfLength() + 0.3
        );
        Vector3 at = exit.position();
        // A shielded arrival gate skips the fit check: the craft never steps out there.
        boolean shielded = trip != null && trip.arrivesAt() != null
                && LanteaServerServices.get(to.getServer())
                .map(services -> services.transit().shieldUp(trip.arrivesAt()))
                .orElse(false);
        if (!shielded && !craft.fitsAt(to, at.x(), at.y(), at.z(), exit.yaw())) {
            return false;
        }
        // Samples are dropped before the move, so the first sample at the far gate is not swept
        // against one from the near gate.
        SAMPLES.remove(craft);

        // Only a trip sounds the horizon on departure. The overload without a trip never holds the
        // craft or schedules a close.
        if (trip != null) {
            horizonPass(jumper);
        }

        ResourceKey<Level> source = jumper.level().dimension();
        JumperFrame was = craft.frame();
        JumperFrame now = JumperFrame.of(at.x(), at.y(), at.z(), exit.yaw());
        // How far the craft turns on the way through; riders turn with it.
        float turned = Mth.wrapDegrees(exit.yaw() - jumper.getYRot());
        Map<Integer, Player> seated = new HashMap<>();
        for (Entity passenger : jumper.getPassengers()) {
            int seat = craft.seatOf(passenger);
            if (seat >= 0 && passenger instanceof Player player) {
                seated.put(seat, player);
            }
        }

        List<Entity> aboard = new ArrayList<>();
        for (Entity entity : jumper.level().getEntities(jumper, jumper.getBoundingBoxForCulling(),
                other -> other instanceof LivingEntity && !other.isPassenger() && craft.standsAboard(other))) {
            aboard.add(entity);
        }

        // Those standing aboard keep their place relative to the craft.
        List<Player> travellers = new ArrayList<>(seated.values());
        Map<Entity, Vec3> places = new HashMap<>();
        for (Entity entity : aboard) {
            // Places are taken before the craft moves, because carried reads each entity's current
            // position in the old frame.
            places.put(entity, carried(was, now, entity));
            if (entity instanceof Player player) {
                travellers.add(player);
            }
        }

        // The craft leaves its course before any entity is moved.
        craft.leaveCourseForGate();

        GateCraft arrived = craft;
        List<Entity> carried = new ArrayList<>();
        carried.addAll(seated.values());
        // In the same level the craft entity itself moves, so arrived stays the same craft.
        if (to == jumper.level()) {
            carried.addAll(aboard);

            for (Player player : seated.values()) {
                if (player instanceof ServerPlayer rider) {
                    // Riders are told of the turn before the craft is moved.
                    tellTurn(rider, new JumperNetwork.GateTurnS2C(jumper.getId(), exit.yaw(), turned));
                }
            }

            jumper.setYRot(exit.yaw());
            // The previous yaw is set too, so the craft does not swing from its old heading.
            jumper.yRotO = exit.yaw();
            jumper.teleportTo(at.x(), at.y(), at.z());
            for (Player seat : seated.values()) {
                // Chunk tracking is only updated for riders still in their level's player list.
                if (seat instanceof ServerPlayer rider && rider.serverLevel().players().contains(rider)) {
                    rider.serverLevel().getChunkSource().move(rider);
                }
            }
            craft.turnedThrough(turned);
            if (jumper.getControllingPassenger() instanceof ServerPlayer pilot) {
                pilot.connection.send(new ClientboundMoveVehiclePacket(jumper));
                // This deadline uses the server's own tick count, the clock staleFromPilot
                // compares against, not services.tickCount().
                AWAITED.put(craft, pilot.server.getTickCount() + (long) AWAITED_TICKS);
            }
            // Here only players standing aboard are teleported.
            for (Entity entity : aboard) {
                if (entity instanceof ServerPlayer player) {
                    Vec3 place = places.get(entity);
                    player.teleportTo(to, place.x, place.y, place.z,
                            player.getYRot() + turned, player.getXRot());
                }
            }
        } else {
            // Riders are dismounted before the dimension change, then teleported and seated again
            // by seat index.
            jumper.ejectPassengers();
            Entity copy = jumper.changeDimension(through(to, new Vec3(at.x(), at.y(), at.z()), exit.yaw(), jumper));
            // Anything but a GateCraft copy leaves arrived null: no one is seated, nothing is
            // carried aboard, and the trip is neither held nor finished.
            arrived = copy instanceof GateCraft there ? there : null;
            if (arrived != null) {
                for (Map.Entry<Integer, Player> sitter : seated.entrySet()) {
                    Player player = sitter.getValue();
                    if (player instanceof ServerPlayer server) {
                        // Riders land 0.3 above the exit point before being seated.
                        server.teleportTo(to, at.x(), at.y() + 0.3, at.z(), player.getYRot() + turned,
                                player.getXRot());
                    }
                    arrived.sit(player, sitter.getKey());
                }
            }
            for (Entity entity : aboard) {
                Vec3 place = places.get(entity);
                if (entity instanceof ServerPlayer player) {
                    player.teleportTo(to, place.x, place.y, place.z, player.getYRot() + turned, player.getXRot());
                    carried.add(player);
                } else {
                    Entity thereEntity = entity.changeDimension(through(to, place, entity.getYRot() + turned, entity));
                    // A non-player is only tracked as carried when both it and the craft made it
                    // across.
                    if (thereEntity != null && arrived != null) {
                        arrived.carryAboard(thereEntity);
                        carried.add(thereEntity);
                    }
                }
            }
        }

        // Gates are only remembered when both ends are known.
        if (fromGate != null && toGate != null) {
            for (Player player : travellers) {
                GatesSeen.remember(player, fromGate, toGate);
            }
        }

        // A trip is held inside the wormhole unless travel is instant; a shielded
        // arrival is always held.
        boolean held = trip != null && arrived != null && (!LanteaConfig.instantTravel() || shielded);
        for (Player player : travellers) {
            if (player instanceof ServerPlayer server) {
                FourRacesGift.leaving(server, source, to.dimension(), !held);
            }
        }
        if (held) {
            enter(arrived, trip, carried);
        } else if (trip != null && arrived != null) {
            // With instant travel, the close is timed from the departure tick: CLOSE_AFTER ticks
            // after departing, not after stepping out.
            cameOut(arrived, trip, carried, trip.journey().departedAt());
        }

        return true;
    }

    /**
     * Hides everyone carried and holds the craft inside the wormhole, remembering
     * who was already invisible so they stay so afterwards.
     */
    private static void enter(GateCraft jumper, Trip trip, List<Entity> carried) {
        // Invisibility is read before it is forced on. Setting it first would record every
        // traveller as already invisible, and they would stay hidden after the trip.
        Set<UUID> unseen = new HashSet<>();
        for (Entity entity : carried) {
            if (entity.isInvisible()) {
                unseen.add(entity.getUUID());
            }
            entity.setInvisible(true);
            if (entity instanceof ServerPlayer player) {
                UnseenTravellers.hide(player);
                tell(player, WormholeTravelS2C.depart(
                        trip.journey().durationTicks(), trip.rerouted(), trip.intergalactic()));
            }
        }
        // Pilot counts and arrival waits from an earlier trip are cleared, so they cannot release
        // this one early. The carried list is stored as an unmodifiable snapshot.
        jumper.setInWormhole(true);
        HEARD_THERE.remove(jumper);
        DUE_OUT.remove(jumper);
        INSIDE.put(jumper, new Inside(trip, List.copyOf(carried), unseen));
    }

    /**
     * Whether the craft may come out: a pilot present on the server must first
     * have reported being at the craft {@link #PILOT_TICKS_THERE} times.
     */
    private static boolean pilotThere(GateCraft craft) {
        // With no pilot, or a pilot no longer in their level's player list, the craft never waits.
        if (!(craft.craft().getControllingPassenger() instanceof ServerPlayer pilot)
                || !pilot.serverLevel().players().contains(pilot)) {
            return true;
        }
        return HEARD_THERE.getOrDefault(craft, 0) >= PILOT_TICKS_THERE;
    }

    /** Releases a held craft and everyone aboard at the far gate. */
    private static void comeOut(GateCraft jumper, Inside inside, long now) {
        // The craft is dropped from INSIDE first, so carries() reports it gone and the server tick
        // does not handle it again.
        INSIDE.remove(jumper);
        jumper.setInWormhole(false);
        List<Entity> aboard = aboard(inside);
        for (Entity entity : aboard) {
            if (entity instanceof ServerPlayer player) {
                tell(player, WormholeTravelS2C.of(WormholeTravelS2C.Stage.ARRIVE));
            }
        }
        cameOut(jumper, inside.trip(), aboard, now);
    }

    /**
     * The craft has stepped out at the far gate: riders are told of a reroute, the
     * horizon sounds, and the outgoing gate's close is scheduled.
     */
    private static void cameOut(GateCraft craft, Trip trip, List<Entity> aboard, long now) {
        Entity jumper = craft.craft();
        for (Entity entity : aboard) {
            if (entity instanceof ServerPlayer player) {
                if (trip.rerouted()) {
                    player.displayClientMessage(
                            Component.translatable("lantea.dial.failsafe_reroute")
                                    .withStyle(ChatFormatting.GOLD), true);
                }
                FourRacesGift.arrived(player);
            }
        }
        horizonPass(jumper);
        if (trip.closes() != null && trip.connection() != null) {
            CLOSING.add(new Closing(trip.closes(), trip.connection(), now + CLOSE_AFTER));
        }
    }

    /** The wormhole was lost while the craft was inside. */
    private static void lose(GateCraft jumper, Inside inside) {
        lose(jumper, inside, false, false);
    }

    /**
     * Everyone aboard dies and the craft is destroyed: against the arrival gate's
     * shield or iris when {@code shield} is set, else lost in the wormhole.
     */
    private static void lose(GateCraft craft, Inside inside, boolean shield, boolean iris) {
        Entity jumper = craft.craft();
        INSIDE.remove(craft);
        List<Entity> aboard = aboard(inside);
        // Riders are dismounted before they are struck or killed. The craft is killed last.
        jumper.ejectPassengers();
        for (Entity entity : aboard) {
            if (entity instanceof ServerPlayer player) {
                tell(player, WormholeTravelS2C.of(WormholeTravelS2C.Stage.LOST));
                FourRacesGift.lost(player);
            }
            if (shield) {
                ShieldStrike.strike(entity, iris);
            } else {
                GateDeath.die(entity, GateDeath.LOST_IN_WORMHOLE);
            }
        }
        LOGGER.debug("{} was lost in a closing wormhole", jumper);
        jumper.kill();
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Whether this entity is carried by a craft currently inside a wormhole. */
    public static boolean aboardInside(Entity entity) {
        UUID id = entity.getUUID();
        for (Inside inside : INSIDE.values()) {
            for (Entity went : inside.aboard()) {
                if (went.getUUID().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A player leaving while carried inside a wormhole is taken off the trip and
     * lost in the wormhole.
     */
    public static void playerLeft(ServerPlayer player) {
        UUID id = player.getUUID();
        // The entries are iterated over a copy because entries are replaced during the loop. An
        // unchanged size means the player was not aboard this craft.
        for (Map.Entry<GateCraft, Inside> entry : new ArrayList<>(INSIDE.entrySet())) {
            Inside inside = entry.getValue();
            List<Entity> rest = new ArrayList<>();
            for (Entity went : inside.aboard()) {
                if (!went.getUUID().equals(id)) {
                    rest.add(went);
                }
            }
            if (rest.size() == inside.aboard().size()) {
                continue;
            }
            // The trip goes on without the player. Their invisibility from before the trip is
            // restored before they die.
            INSIDE.put(entry.getKey(), new Inside(inside.trip(), List.copyOf(rest), inside.unseen()));
            player.setInvisible(inside.unseen().contains(id));
            UnseenTravellers.showSoon(player);
            tell(player, WormholeTravelS2C.of(WormholeTravelS2C.Stage.LOST));
            FourRacesGift.lost(player);
            player.stopRiding();
            GateDeath.die(player, GateDeath.LOST_IN_WORMHOLE);
        }
    }

    /** Loses every craft still inside a wormhole. */
    public static void loseEveryone() {
        for (Map.Entry<GateCraft, Inside> entry : new ArrayList<>(INSIDE.entrySet())) {
            if (!entry.getKey().craft().isRemoved()) {
                lose(entry.getKey(), entry.getValue());
            }
        }
        INSIDE.clear();
    }

    /**
     * Who of those carried is still there, with players resolved to their current
     * entity; each is made visible again unless they were invisible before.
     */
    private static List<Entity> aboard(Inside inside) {
        List<Entity> found = new ArrayList<>();
        for (Entity went : inside.aboard()) {
            Entity entity = went;
            if (went instanceof ServerPlayer player) {
                // A player is looked up again by UUID because the stored entity may have been
                // replaced. The stored one is used when the lookup finds nothing.
                ServerPlayer now = player.server.getPlayerList().getPlayer(player.getUUID());
                entity = now != null ? now : player;
            }
            if (!entity.isRemoved()) {
                // Visibility is restored here, before any arrival or loss is handled.
                entity.setInvisible(inside.unseen().contains(entity.getUUID()));
                if (entity instanceof ServerPlayer traveller) {
                    UnseenTravellers.showSoon(traveller);
                }
                found.add(entity);
            }
        }
        return found;
    }

    /** Plays the horizon sound at the craft. */
    private static void horizonPass(Entity jumper) {
        jumper.level().playSound(null, jumper.getX(), jumper.getY(), jumper.getZ(),
                LanteaSounds.HORIZON_PASS.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    private static void tell(ServerPlayer player, WormholeTravelS2C message) {
        // A message is silently skipped when the player has no live connection or their client
        // lacks the channel.
        if (player.connection != null && player.connection.getConnection().channel() != null
                && player.connection.hasChannel(WormholeTravelS2C.TYPE)) {
            LanteaNetwork.sendTo(player, message);
        }
    }

    /** Tells a rider the craft turned through a gate, if their client can hear it. */
    private static void tellTurn(ServerPlayer player, JumperNetwork.GateTurnS2C message) {
        if (player.connection != null && player.connection.getConnection().channel() != null
                && player.connection.hasChannel(JumperNetwork.GateTurnS2C.TYPE)) {
            JumperNetwork.sendTo(player, message);
        }
    }

    /**
     * Turns the craft to the given yaw and sends its pilot the new position,
     * awaiting the pilot's reports for a while.
     */
    public static void faceOut(PuddleJumper jumper, float yaw) {
        jumper.setYRot(yaw);
        jumper.yRotO = yaw;
        if (jumper.getControllingPassenger() instanceof ServerPlayer pilot) {
            pilot.connection.send(new ClientboundMoveVehiclePacket(jumper));
            AWAITED.put(jumper, pilot.server.getTickCount() + (long) AWAITED_TICKS);
        }
    }

    /**
     * Whether a pilot's move report is stale and must be ignored. Inside a wormhole
     * every report is; the pilot is sent the craft's position when off, and reports
     * close to the craft are counted. After a turn through, reports far from the
     * craft are answered with its position until the wait ends.
     */
    public static boolean staleFromPilot(ServerPlayer pilot, double x, double y, double z) {
        if (pilot.getRootVehicle() instanceof GateCraft craft) {
            Entity jumper = craft.craft();
            if (craft.inWormhole()) {
                // The squared distance is compared. 1.0E-6 means a report more than 0.001 blocks
                // off gets a correction, and THERE * THERE = 0.01 counts reports within 0.1
                // blocks.
                double off = jumper.distanceToSqr(x, y, z);
                if (off > 1.0E-6) {
                    pilot.connection.send(new ClientboundMoveVehiclePacket(jumper));
                }
                if (off <= THERE * THERE) {
                    HEARD_THERE.merge(craft, 1, Integer::sum);
                }
                // Every report from inside a wormhole is ignored, whether or not it was counted.
                return true;
            }
            // Fast path. With no craft awaiting reports, nothing else is checked.
            if (AWAITED.isEmpty()) {
                return false;
            }
            Long until = AWAITED.get(craft);
            if (until == null) {
                return false;
            }
            // A report is ignored and answered with the craft's position only while the deadline
            // has not passed and the report is more than AWAITED_NEAR (squared 64) away. Otherwise
            // the wait ends for good.
            if (pilot.server.getTickCount() <= until
                    && !(jumper.distanceToSqr(x, y, z) <= AWAITED_NEAR * AWAITED_NEAR)) {
                pilot.connection.send(new ClientboundMoveVehiclePacket(jumper));
                return true;
            }
            AWAITED.remove(craft);
            return false;
        }
        return false;
    }

    /**
     * Where this rider should be once the craft is in its new frame: the rider's
     * position in the old frame, carried into the new one.
     */
    private static Vec3 carried(JumperFrame was, JumperFrame now, Entity entity) {
        // The position is taken into the old frame's local coordinates, then out through the new
        // frame.
        double x = was.localX(entity.getX(), entity.getZ());
        double y = was.localY(entity.getY());
        double z = was.localZ(entity.getX(), entity.getZ());
        return new Vec3(now.worldX(x, z), now.worldY(y), now.worldZ(x, z));
    }

    /**
     * Puts the craft back on the side of the horizon it came from, stops it and
     * tells the pilot why, at most every {@link #SAY_EVERY} ticks. Returns the
     * sample for the new position.
     */
    private static HorizonCrossing.Footprint holdBack(
            GateCraft craft, GateFrame frame, HorizonCrossing.Footprint before, String why, long now) {
        Entity jumper = craft.craft();
        // Keep at least a small distance from the horizon plane on the side it was on.
        double depth = before.depth() < 0 ? Math.min(before.depth(), -0.05) : Math.max(before.depth(), 0.05);
        Vector3 back = frame.toWorld(new Vector3(before.across(), before.minUp(),
                depth - (wholeThrough ? craft.halfLength() : 0)));
        jumper.teleportTo(back.x(), back.y(), back.z());
        craft.stopDead();
        if (jumper.getControllingPassenger() instanceof ServerPlayer pilot) {
            pilot.connection.send(new ClientboundMoveVehiclePacket(jumper));
            Long said = SAID.get(craft);
            // A message goes out only on the first refusal or after SAY_EVERY ticks. With the last
            // message at tick 200, the next can come at 240. The vehicle position is sent every
            // time.
            if (said == null || now - said >= SAY_EVERY) {
                SAID.put(craft, now);
                pilot.displayClientMessage(Component.translatable(why), true);
            }
        }
        // The returned footprint replaces this tick's sample, so the next sweep starts again on
        // the original side of the horizon.
        return new HorizonCrossing.Footprint(
                before.across(), depth, before.minUp(), before.maxUp(), before.halfWidth());
    }

    /**
     * Advances crafts held inside wormholes and closes outgoing gates whose
     * scheduled close is due.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Nothing is looked up while no craft is inside and no close is pending.
        if (JumperGate.CLOSING.isEmpty() && JumperGate.INSIDE.isEmpty()) {
            return;
        }

        LanteaServerServices.get(event.getServer()).ifPresent(services -> {
            long now = services.tickCount();

            // The entries are iterated over a copy because lose and comeOut remove from INSIDE.
            for (Map.Entry<GateCraft, Inside> entry : List.copyOf(JumperGate.INSIDE.entrySet())) {
                GateCraft jumper = entry.getKey();
                Inside inside = entry.getValue();
                // A removed craft is dropped; its riders are only made visible again.
                if (jumper.craft().isRemoved()) {
                    JumperGate.INSIDE.remove(jumper);
                    JumperGate.aboard(inside);
                    continue;
                }
                // An arrival waits for the pilot, at most AWAIT_PILOT_TICKS.
                Long due = DUE_OUT.get(jumper);
                // Once an arrival has started waiting, the stage stays ARRIVED. A connection that
                // closes during the wait cannot turn the trip into LOST.
                TransitJourney.Stage stage = due != null
                        ? TransitJourney.Stage.ARRIVED
                        : inside.trip().journey().stage(now, inside.trip().open().getAsBoolean());
                if (stage == TransitJourney.Stage.ARRIVED && !pilotThere(jumper)
                        && now - (due != null ? due : now) < AWAIT_PILOT_TICKS) {
                    // putIfAbsent keeps the first waiting tick, so the cap is not pushed back each
                    // tick.
                    DUE_OUT.putIfAbsent(jumper, now);
                    continue;
                }
                DUE_OUT.remove(jumper);
                switch (stage) {
                    case ARRIVED -> {
                        // The shield is checked only on arrival. A shielded gate kills everyone
                        // aboard instead of letting them out.
                        if (strikesShield(services, inside.trip())) {
                            JumperGate.lose(jumper, inside, true,
                                    services.transit().irisShut(inside.trip().arrivesAt()));
                        } else {
                            JumperGate.comeOut(jumper, inside, now);
                        }
                    }
                    case LOST -> JumperGate.lose(jumper, inside);
                    default -> {
                    }
                }
            }

            // Each due close is removed whether or not it is applied.
            Iterator<Closing> it = JumperGate.CLOSING.iterator();
            while (it.hasNext()) {
                Closing closing = it.next();
                if (closing.at() > now) {
                    continue;
                }
                it.remove();
                services.controller(closing.gate()).ifPresent(gate -> {
                    GatePhase phase = gate.phase();
                    // Only close if the gate still holds the same outgoing connection.
                    if (phase instanceof GatePhase.Connected connected
                            && connected.connection().equals(closing.connection())
                            && connected.role() == ConnectionRole.OUTGOING) {
                        gate.apply(new GateEvent.CloseRequested(CloseReason.TRAVELLERS_THROUGH, now));
                    }
                });
            }
        });
    }

    /** A dimension change to the given place and yaw, keeping the entity's pitch, with no motion. */
    private static DimensionTransition through(ServerLevel to, Vec3 position, float yaw, Entity entity) {
        // The entity arrives with no motion, and no follow-up action is taken after the
        // transition.
        return new DimensionTransition(to, position, Vec3.ZERO, yaw, entity.getXRot(),
                DimensionTransition.DO_NOTHING);
    }
}
