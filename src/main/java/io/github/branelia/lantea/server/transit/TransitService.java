package io.github.branelia.lantea.server.transit;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.connection.ConnectionState;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.transit.AutoClose;
import io.github.branelia.lantea.core.transit.CrossingDirection;
import io.github.branelia.lantea.core.transit.ExitPush;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonCrossing;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.TransitAction;
import io.github.branelia.lantea.core.transit.TransitCooldowns;
import io.github.branelia.lantea.core.transit.TransitGeometry;
import io.github.branelia.lantea.core.transit.TransitJourney;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.server.connection.ConnectionManager;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Watches the event horizon and moves travellers between gates.
 */
public final class TransitService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** How far in front of and behind the plane the scan reaches. */
    private static final double SCAN_DEPTH = 4;
    /** Margin added around the horizon for the scan. */
    private static final double SCAN_MARGIN = 3.5;
    /** Squared range at which a player sees their gate close in the action bar. */
    private static final double WARNING_RANGE_SQUARED = 16.0 * 16.0;
    /** The action-bar countdown starts here. */
    private static final int WARNING_SECONDS = 5;

    private final Supplier<Collection<GateController>> gates;
    private final Function<GateId, Optional<GateController>> lookup;
    private final ConnectionManager connections;
    private final IntSupplier cooldownTicks;
    private final IntSupplier travelTicks;
    private final BooleanSupplier instant;
    private final TransitCooldowns cooldowns = new TransitCooldowns();
    private final WormholeBuffer buffer;
    private final java.util.function.Predicate<GateId> holdsOpen;
    private final IntSupplier autoCloseTicks;
    private final java.util.function.DoubleSupplier radarRadius;
    /** Connections something has travelled on: after a quiet spell, the dialing gate closes. */
    private final Map<ConnectionId, Watch> watches = new java.util.LinkedHashMap<>();

    /**
     * Last-seen entity footprints per horizon, refreshed each tick. Two generations are kept: the
     * previous one detects crossings, the one before it helps measure a player's speed.
     */
    private Map<GateId, Map<UUID, HorizonCrossing.Footprint>> samples = new HashMap<>();
    private Map<GateId, Map<UUID, HorizonCrossing.Footprint>> olderSamples = new HashMap<>();

    public TransitService(Supplier<Collection<GateController>> gates,
                          Function<GateId, Optional<GateController>> lookup,
                          ConnectionManager connections,
                          IntSupplier cooldownTicks,
                          IntSupplier travelTicks,
                          BooleanSupplier instant,
                          java.util.function.Predicate<GateId> holdsOpen,
                          IntSupplier autoCloseTicks,
                          java.util.function.DoubleSupplier radarRadius) {
        this.gates = Objects.requireNonNull(gates, "gates");
        this.lookup = Objects.requireNonNull(lookup, "lookup");
        this.connections = Objects.requireNonNull(connections, "connections");
        this.cooldownTicks = Objects.requireNonNull(cooldownTicks, "cooldownTicks");
        this.travelTicks = Objects.requireNonNull(travelTicks, "travelTicks");
        this.instant = Objects.requireNonNull(instant, "instant");
        this.holdsOpen = Objects.requireNonNull(holdsOpen, "holdsOpen");
        this.autoCloseTicks = Objects.requireNonNull(autoCloseTicks, "autoCloseTicks");
        this.radarRadius = Objects.requireNonNull(radarRadius, "radarRadius");
        // The callbacks reach shieldStruck through TransitService.this at call time, so a listener
        // set later with onShieldStruck also reaches strikes that the buffer reports.
        this.buffer = new WormholeBuffer(this::wormholeOpen, connections::rerouted, connections::intergalactic, cooldowns, cooldownTicks,
                new WormholeBuffer.Shields() {
                    @Override
                    public boolean up(GateId gate) {
                        return TransitService.this.shieldUp(gate);
                    }
                    @Override
                    public void struck(GateId gate, io.github.branelia.lantea.core.shield.ShieldCrystal.Hit hit,
                                       io.github.branelia.lantea.core.shield.ShieldHitSound sound) {
                        TransitService.this.shieldStruck.struck(gate, hit, sound);
                    }
                    @Override
                    public boolean iris(GateId gate) {
                        return TransitService.this.irisShut(gate);
                    }
                });
    }

    /** Told when something strikes a raised shield. */
    @FunctionalInterface
    public interface ShieldStruck {
        void struck(GateId gate, io.github.branelia.lantea.core.shield.ShieldCrystal.Hit hit,
                    io.github.branelia.lantea.core.shield.ShieldHitSound sound);
    }

    private ShieldStruck shieldStruck = (gate, hit, sound) -> { };

    /** Sets the listener for shield strikes; by default a strike does nothing. */
    public void onShieldStruck(ShieldStruck struck) {
        this.shieldStruck = Objects.requireNonNull(struck, "struck");
    }

    /** Whether this gate's controller reports its horizon closed over by a shield. */
    public boolean shieldUp(GateId gate) {
        // False when the gate is unknown or its host is not a controller block entity.
        return lookup.apply(gate)
                .map(GateController::host)
                .filter(io.github.branelia.lantea.blockentity.StargateControllerBlockEntity.class::isInstance)
                .map(h -> ((io.github.branelia.lantea.blockentity.StargateControllerBlockEntity) h).closedOver())
                .orElse(false);
    }

    /** Whether this gate's controller reports its iris shut. */
    public boolean irisShut(GateId gate) {
        // False when the gate is unknown or its host is not a controller block entity.
        return lookup.apply(gate)
                .map(GateController::host)
                .filter(io.github.branelia.lantea.blockentity.StargateControllerBlockEntity.class::isInstance)
                .map(h -> ((io.github.branelia.lantea.blockentity.StargateControllerBlockEntity) h).irisShut())
                .orElse(false);
    }

    /**
     * Reports a strike on this gate's shield, if it is up.
     * @return {@code true} once struck, so the caller can clean up and stop.
     */
    public boolean strikeShield(GateId gate, io.github.branelia.lantea.core.shield.ShieldCrystal.Hit hit,
                                io.github.branelia.lantea.core.shield.ShieldHitSound sound) {
        // With no shield up, the listener is not told.
        if (!shieldUp(gate)) {
            return false;
        }
        shieldStruck.struck(gate, hit, sound);
        return true;
    }

    /** Whether the wormhole buffer keeps this damage off the entity. */
    public boolean shields(Entity entity, DamageSource source) {
        return buffer.shields(entity, source);
    }

    /** Whether the wormhole will carry anything right now. */
    private boolean wormholeOpen(ConnectionId connection) {
        // CARRIED is never a real connection, so it is matched first; without this, gateless
        // carries would look shut to the buffer.
        return connection.equals(CARRIED)
                || connections.all().stream().anyMatch(
                    c -> c.id().equals(connection) && c.state() == ConnectionState.OPEN);
    }

    /** Stand-in connection for players carried away without a gate; always counts as open. */
    private static final ConnectionId CARRIED = new ConnectionId(
            new java.util.UUID(5789475418980959041L, 5931884221047068481L));

    static boolean carried(ConnectionId connection) {
        return CARRIED.equals(connection);
    }

    /** Sends a player to a spot in the given level without a gate, through the wormhole buffer. */
    public void carryAway(ServerPlayer player, ServerLevel level, Vec3 at, float yaw, long now) {
        // Gateless carries use the plain travel time; gate travel asks the connection manager,
        // with this value as the default.
        WormholeBuffer.Exit way = new WormholeBuffer.Exit(
                CARRIED,
                TransitJourney.departing(now, travelTicks.getAsInt()),
                level, new Vector3(at.x, at.y, at.z), Vector3.ZERO, yaw, 0.0F, null);
        if (instant.getAsBoolean()) {
            buffer.passStraight(player, way, now);
        } else {
            buffer.holdPlayer(player, way);
        }
    }

    /** Whether this player is held in the wormhole buffer. */
    public boolean holds(ServerPlayer player) {
        return buffer.holds(player.getUUID());
    }

    /** Lets the buffer deal with a player leaving. */
    public void playerLeft(ServerPlayer player) {
        buffer.playerLeft(player);
    }

    /** Lets the buffer release every given player. */
    public void loseEveryone(Iterable<ServerPlayer> players) {
        buffer.loseEveryone(players);
    }

    /** The gate a connection was used from, and when it was last used. */
    private record Watch(GateId gate, long lastActivity) { }

    private record Crossing(GateController gate, GatePhase.Connected phase,
                            GateFrame frame, Entity entity, TransitAction action,
                            HorizonCrossing.Footprint before,
                            @Nullable HorizonCrossing.Footprint older) { }

    private record Destination(ServerLevel level, GateFrame frame, GateId gate) { }

    public void tick(long now) {
        cooldowns.prune(now);
        buffer.tick(now);

        Map<GateId, Map<UUID, HorizonCrossing.Footprint>> next = new HashMap<>();
        java.util.List<Crossing> crossings = new java.util.ArrayList<>();
        for (GateController gate : gates.get()) {
            // Only connected gates are scanned. Their role decides which crossing direction, if
            // any, is acted on.
            if (!(gate.phase() instanceof GatePhase.Connected connected)) {
                continue;
            }
            // An unassembled structure or a host without a horizon is skipped, and its footprints
            // are dropped.
            if (!gate.structureAssembled() || !(gate.host() instanceof HorizonSite site)) {
                continue;
            }
            // Nothing crosses while the vortex is active.
            if (site.vortexActive(now)) {
                continue;
            }
            ServerLevel level = site.horizonLevel();
            if (level == null) {
                continue;
            }

            GateFrame frame = site.horizonFrame();
            // With no footprints from the last tick, entities have no previous footprint for
            // crossing detection.
            Map<UUID, HorizonCrossing.Footprint> before = samples.getOrDefault(gate.gateId(), Map.of());
            Map<UUID, HorizonCrossing.Footprint> older = olderSamples.getOrDefault(gate.gateId(), Map.of());
            Map<UUID, HorizonCrossing.Footprint> seen = new HashMap<>();

            for (Entity entity : level.getEntities((Entity) null, scanBox(frame), TransitService::eligible)) {
                // Held entities are neither sampled nor moved. Once released they start with no
                // prior footprint at this gate.
                if (buffer.holds(entity.getUUID())) {
                    continue; // already in the wormhole
                }
                HorizonCrossing.Footprint current = footprint(frame, entity);
                HorizonCrossing.Footprint then = before.get(entity.getUUID());
                // Recorded before the cooldown check, so the footprint stays current while travel
                // is blocked. When the cooldown ends, the next crossing is measured against a
                // fresh position, not one from before the trip.
                seen.put(entity.getUUID(), current);
                if (cooldowns.active(entity.getUUID(), now)) {
                    continue;
                }

                CrossingDirection direction = HorizonCrossing.detect(HorizonShape.MILKY_WAY, then, current);
                // NONE means the crossing needs nothing from this gate's role.
                TransitAction action = TransitAction.forCrossing(connected.role(), direction);
                if (action != TransitAction.NONE) {
                    crossings.add(new Crossing(gate, connected, frame, entity, action, then, older.get(entity.getUUID())));
                }
            }
            next.put(gate.gateId(), seen);
        }

        // Rotate the generations: last tick's footprints become the older set. Only gates scanned
        // this tick get an entry, so a gate that drops its connection loses its footprints and
        // starts with none when it connects again.
        olderSamples = samples;
        samples = next;
        // An entity caught by two gates at once should travel once.
        Set<UUID> handledEntities = new HashSet<>();
        for (Crossing crossing : crossings) {
            UUID id = crossing.entity().getUUID();
            if (handledEntities.add(id) && !crossing.entity().isRemoved()) {
                // Cooldown is checked again when the crossing is handled.
                if (!cooldowns.active(id, now)) {
                    // Ender pearl through horizon: teleportation item is consumed (discarded)
                    if (crossing.entity() instanceof net.minecraft.world.entity.projectile.ThrownEnderpearl) {
                        crossing.entity().discard(); // Consume the ender pearl
                        continue; // Prevent teleportation
                    }

                    if (crossing.action() == TransitAction.KILL) {
                        kill(crossing);
                    } else {
                        teleport(crossing, now);
                    }
                }
            }
        }

        closeWhenEveryoneIsThrough(now);
    }

    /**
     * Sends a player through this gate's outgoing horizon.
     *
     * @return whether the player actually left.
     */
    public boolean push(GateController gate, ServerPlayer player, long now) {
        if (!(gate.phase() instanceof GatePhase.Connected connected)
                || connected.role() != ConnectionRole.OUTGOING
                || !(gate.host() instanceof HorizonSite site)
                || site.vortexActive(now)
                || site.horizonLevel() != player.level()
                || buffer.holds(player.getUUID())) {
            return false;
        }

        GateFrame frame = site.horizonFrame();
        // teleport can move the player to another level, so the level must be read first for the
        // comparison below.
        Level from = player.level(); // read before the teleport can change it

        // The before footprint is the player's current position and there is no older one, so
        // velocityOf measures little or no movement for a pushed player.
        Crossing crossing = new Crossing(gate, connected, frame, player,
                io.github.branelia.lantea.core.transit.TransitAction.TELEPORT,
                footprint(frame, player), null);
        teleport(crossing, now);
        // A player now held in the wormhole counts as gone.
        return buffer.holds(player.getUUID()) || player.level() != from;
    }

    /** Whether this entity may cross: alive, neither riding nor ridden, and of a travelling kind. */
    static boolean eligible(Entity entity) {
        // Riders and mounts never cross, so a mounted pair is never split.
        if (!entity.isAlive() || entity.isPassenger() || entity.isVehicle()) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            return !player.isSpectator();
        }
        // && binds tighter than ||, so the armor-stand exclusion applies only to living entities.
        return entity instanceof ItemEntity
                || entity instanceof LivingEntity && !(entity instanceof net.minecraft.world.entity.decoration.ArmorStand)
                || travelsAsProjectile(entity)
                || entity instanceof net.minecraft.world.entity.projectile.ThrownEnderpearl;
    }

    /** Arrows (but not tridents), snowballs, eggs and fireballs travel as projectiles. */
    static boolean travelsAsProjectile(Entity entity) {
        // && binds tighter than ||, so the trident exclusion applies only to arrows.
        return entity instanceof net.minecraft.world.entity.projectile.AbstractArrow
                && !(entity instanceof net.minecraft.world.entity.projectile.ThrownTrident)
                || entity instanceof net.minecraft.world.entity.projectile.Snowball
                || entity instanceof net.minecraft.world.entity.projectile.ThrownEgg
                || entity instanceof net.minecraft.world.entity.projectile.Fireball;
    }

    private void teleport(Crossing crossing, long now) {
        Entity entity = crossing.entity();
        Destination destination = destinationOf(crossing.gate(), crossing.phase());
        // No destination and not a connection to beyond means nothing happens. The entity stays
        // where it is and its footprint keeps being sampled.
        if (destination == null) {
            // The far gate is missing, unformed, or mid-dial: nowhere to put you.
            if (toBeyond(crossing.phase())) {
                // Items and projectiles vanish; everything else is turned back.
                if (travelsAsProjectile(entity) || entity instanceof ItemEntity) {
                    entity.discard();
                } else {
                    turnBack(crossing, entity.getBbWidth() / 2.0, "lantea.transit.exit_obstructed");
                }
            }
            return;
        }

        double halfWidth = entity.getBbWidth() / 2.0;
        // Checked before any geometry is worked out, so a barred player is turned back without
        // being moved through.
        if (entity instanceof ServerPlayer barred
                && io.github.branelia.lantea.server.pxy887.Spirits.barred(barred, destination.level().dimension())) {
            turnBack(crossing, halfWidth, "lantea.spirits.barred");
            return;
        }
        TransitGeometry.ExitPose exit = TransitGeometry.exit(
                crossing.frame(),
                destination.frame(),
                vector(entity.position()),
                velocityOf(crossing),
                entity.getYRot(),
                halfWidth);

        // A blocked exit turns the traveller back, unless the far shield is up.
        AABB arrived = entity.getBoundingBox().move(
                exit.position().x() - entity.getX(),
                exit.position().y() - entity.getY(),
                exit.position().z() - entity.getZ());
        // With the far shield up, the collision check is skipped, so the traveller goes on and
        // strikes the shield instead of being turned back.
        if (!shieldUp(destination.gate()) && !destination.level().noCollision(entity, arrived)) {
            if (travelsAsProjectile(entity)) {
                entity.discard();
            } else {
                turnBack(crossing, halfWidth, "lantea.transit.exit_obstructed");
            }
            return;
        }

        LOGGER.debug("{} went into gate {}", entity, crossing.gate().gateId());
        // Records the entering gate and the time for this connection. Only later checks decide
        // whether that gate is the dialing end that may close it.
        watches.put(crossing.phase().connection(), new Watch(crossing.gate().gateId(), now));
        WormholeBuffer.horizonPass(entity);
        float yaw = exit.yaw();
        float pitch = entity.getXRot();
        // Projectiles face along their exit velocity instead of keeping the traveller's yaw and
        // pitch.
        if (travelsAsProjectile(entity)) {
            TransitGeometry.Heading fired = TransitGeometry.projectileHeading(exit.velocity());
            yaw = fired.yaw();
            pitch = fired.pitch();
        }

        // Projectiles are thrown out of the far horizon, everything else is pushed.
        Vector3 velocity = ExitPush.out(destination.frame(), exit.velocity(),
                travelsAsProjectile(entity) ? ExitPush.Kind.THROWN : ExitPush.Kind.PUSHED);

        WormholeBuffer.Exit way = new WormholeBuffer.Exit(
                crossing.phase().connection(),
                TransitJourney.departing(now, connections.travelTicks(
                        crossing.phase().connection(), travelTicks.getAsInt())),
                destination.level(), exit.position(), velocity, yaw, pitch, destination.gate());
        if (instant.getAsBoolean()) {
            if (entity instanceof ServerPlayer player) {
                io.github.branelia.lantea.server.chair.GatesSeen.remember(
                        player, crossing.gate().gateId(), destination.gate());
                io.github.branelia.lantea.server.pxy887.Spirits.cameThrough(
                        player, destination.level().dimension(), crossing.gate().gateId().value());
                // Read before passStraight, which can change the player's level.
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = player.level().dimension();
                // Instant travel skips the wait in the wormhole.
                buffer.passStraight(player, way, now);
                io.github.branelia.lantea.server.heliopolis.FourRacesGift.leaving(
                        player, from, destination.level().dimension(), true);
            } else {
                // A raised shield at the far end destroys what strikes it.
                if (strikeShield(destination.gate(), hitOf(entity), ShieldStrike.sound(entity))) {
                    entity.discard();
                    return;
                }
                // The cooldown starts before the move, so the far horizon does not treat the
                // arrival as a new crossing on its next scan.
                cooldowns.start(entity.getUUID(), now, cooldownTicks.getAsInt());
                move(entity, destination.level(), exit.position(),
                        velocity, yaw, pitch);
                WormholeBuffer.horizonPass(entity, destination.level(), exit.position());
            }
            return;
        }
        // Players wait in the wormhole; other entities are stored there when the buffer takes them,
        // otherwise they are moved straight away.
        if (entity instanceof ServerPlayer player) {
            io.github.branelia.lantea.server.chair.GatesSeen.remember(
                    player, crossing.gate().gateId(), destination.gate());
            io.github.branelia.lantea.server.pxy887.Spirits.cameThrough(
                    player, destination.level().dimension(), crossing.gate().gateId().value());
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = player.level().dimension();
            io.github.branelia.lantea.server.heliopolis.FourRacesGift.leaving(
                    player, from, destination.level().dimension(), false);
            buffer.holdPlayer(player, way);
        } else if (!buffer.store(entity, way)) {
            if (strikeShield(destination.gate(), hitOf(entity), ShieldStrike.sound(entity))) {
                entity.discard();
                return;
            }
            cooldowns.start(entity.getUUID(), now, cooldownTicks.getAsInt());
            move(entity, destination.level(), exit.position(), velocity, yaw, pitch);
        }
    }

    /** Living things strike a shield as creatures, everything else as small objects. */
    private static io.github.branelia.lantea.core.shield.ShieldCrystal.Hit hitOf(Entity entity) {
        return entity instanceof LivingEntity
                ? io.github.branelia.lantea.core.shield.ShieldCrystal.Hit.CREATURE
                : io.github.branelia.lantea.core.shield.ShieldCrystal.Hit.SMALL;
    }

    /**
     * How fast something was really moving when it met the plane.
     *
     * <p>For players the speed is measured from their sampled positions rather than their motion.
     */
    private static Vector3 velocityOf(Crossing crossing) {
        Entity entity = crossing.entity();
        if (!(entity instanceof ServerPlayer)) {
            return vector(entity.getDeltaMovement());
        }
        // Players are measured over two ticks when an older footprint exists, otherwise over one.
        // For example, a centre that moved 0.6 blocks between the older and current footprints
        // gives 0.3 per tick.
        HorizonCrossing.Footprint from = crossing.older() != null ? crossing.older() : crossing.before();
        double ticks = crossing.older() != null ? 2.0 : 1.0;
        // Footprints store local x as across, local y as minUp and local z as depth, so they are
        // rebuilt in that order before going back to world space.
        Vector3 behind = crossing.frame().toWorld(
                new Vector3(from.across(), from.minUp(), from.depth()));
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        Vector3 now = new Vector3(
                (box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2);
        return io.github.branelia.lantea.core.transit.TransitGeometry.observedVelocity(
                Vector3.ZERO, now.subtract(behind).scale(1.0 / ticks));
    }

    /** The gate at the far end of this gate's connection, if there is one. */
    public java.util.Optional<GateController> farGate(GateController gate) {
        if (!(gate.phase() instanceof GatePhase.Connected connected)) {
            return java.util.Optional.empty();
        }
        Destination destination = destinationOf(gate, connected);
        return destination == null ? java.util.Optional.empty() : lookup.apply(destination.gate());
    }

    /** Whether this gate's connection is marked as going beyond. */
    private boolean toBeyond(GatePhase.Connected phase) {
        return connections.all().stream()
                .anyMatch(c -> c.id().equals(phase.connection()) && c.isToBeyond());
    }

    /** The far side of whatever connection this end holds, if it is plainly real. */
    @Nullable
    private Destination destinationOf(GateController gate, GatePhase.Connected phase) {
        Optional<GateConnection> connection = connections.all().stream()
                .filter(c -> c.id().equals(phase.connection()))
                .findFirst();
        if (connection.isEmpty()) {
            return null;
        }

        Optional<GateController> other = lookup.apply(connection.get().otherEnd(gate.gateId()));
        // The far gate must hold this same connection and have a horizon; a far end that is still
        // dialing or on another connection gives no destination.
        if (other.isEmpty() || !(other.get().phase() instanceof GatePhase.Connected far)
                || !far.connection().equals(phase.connection())
                || !(other.get().host() instanceof HorizonSite site)) {
            return null;
        }

        ServerLevel level = site.horizonLevel();
        return level == null ? null : new Destination(level, site.horizonFrame(), other.get().gateId());
    }

    /** Puts the entity back in front of the plane and tells a player why. */
    private static void turnBack(Crossing crossing, double halfWidth, String why) {
        Entity entity = crossing.entity();
        HorizonCrossing.Footprint before = crossing.before();
        // Keeps the entity at least its half width plus 0.1 in front of the plane. For example, a
        // half width of 0.3 puts it at a depth of at least 0.4, even if it was sampled closer.
        double depth = Math.max(before.depth(), halfWidth + 0.1);
        Vector3 back = crossing.frame().toWorld(new Vector3(before.across(), before.minUp(), depth));

        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(why), true);
        }
        move(entity, (ServerLevel) entity.level(), back, Vector3.ZERO,
                entity.getYRot(), entity.getXRot());
    }

    /** A wrong-way crossing: creative players are only warned, items and projectiles vanish, the rest die. */
    private static void kill(Crossing crossing) {
        Entity entity = crossing.entity();
        // Creative players are only warned and stay where they are; no cooldown is started.
        if (entity instanceof ServerPlayer player && player.isCreative()) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("lantea.transit.one_way"), true);
            return;
        }
        LOGGER.debug("{} went the wrong way through gate {}", entity, crossing.gate().gateId());
        // This matches every Projectile, a wider set than travelsAsProjectile, so tridents and
        // pearls are discarded here too.
        if (entity instanceof ItemEntity || entity instanceof net.minecraft.world.entity.projectile.Projectile) {
            entity.discard();
        } else {
            GateDeath.die(entity, GateDeath.WRONG_WAY);
        }
    }

    static void move(Entity entity, ServerLevel level, Vector3 position, Vector3 velocity,
                     float yaw, float pitch) {
        Vec3 motion = new Vec3(velocity.x(), velocity.y(), velocity.z());
        if (entity instanceof ServerPlayer player) {
            // Players keep their own pitch; only the yaw comes from the exit.
            player.teleportTo(level, position.x(), position.y(), position.z(), yaw, player.getXRot());
            player.setDeltaMovement(motion);
            // The client drives player movement, so the new motion must be sent to the player
            // directly.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            return;
        }

        if (entity.level() == level) {
            entity.moveTo(position.x(), position.y(), position.z(), yaw, pitch);
            entity.setYHeadRot(yaw);
            entity.setYBodyRot(yaw);
            entity.setDeltaMovement(motion);
            if (travelsAsProjectile(entity)) {
                // Tell clients the projectile's new position and motion right away.
                level.getChunkSource().broadcast(entity, new ClientboundTeleportEntityPacket(entity));
                level.getChunkSource().broadcast(entity, new ClientboundSetEntityMotionPacket(entity));
            } else {
                // Flags the entity so the server sends its changed motion to tracking clients.
                entity.hurtMarked = true;
            }
        } else {
            // Pitch is set on the entity as well as carried in the transition.
            entity.setXRot(pitch);
            entity.changeDimension(new DimensionTransition(
                    level,
                    new Vec3(position.x(), position.y(), position.z()),
                    motion,
                    yaw,
                    pitch,
                    DimensionTransition.DO_NOTHING));
        }
    }

    private static AABB scanBox(GateFrame frame) {
        // The Milky Way horizon, widened by the margin and reaching SCAN_DEPTH to either side.
        HorizonShape shape = HorizonShape.MILKY_WAY;
        double across = shape.halfWidth() + SCAN_MARGIN;
        // The two corners may swap order once rotated into world space; AABB takes the per-axis
        // min and max, so either order works.
        Vector3 first = frame.toWorld(new Vector3(-across, shape.centreUp() - shape.halfHeight() - SCAN_MARGIN, -SCAN_DEPTH));
        Vector3 second = frame.toWorld(new Vector3(across, shape.centreUp() + shape.halfHeight() + SCAN_MARGIN, SCAN_DEPTH));
        return new AABB(first.x(), first.y(), first.z(), second.x(), second.y(), second.z());
    }

    private static HorizonCrossing.Footprint footprint(GateFrame frame, Entity entity) {
        AABB box = entity.getBoundingBox();
        Vector3 centre = frame.toLocal(new Vector3(
                (box.minX + box.maxX) / 2,
                box.minY,
                (box.minZ + box.maxZ) / 2));
        // Width across the plane lies along the axis perpendicular to the normal: Z size when the
        // normal has an X part, otherwise X size.
        double halfWidth = (frame.normalX() != 0 ? box.getZsize() : box.getXsize()) / 2;
        // Argument order is local x, local z, local y, then top height, then half width.
        return new HorizonCrossing.Footprint(centre.x(), centre.z(), centre.y(), centre.y() + box.getYsize(), halfWidth);
    }

    /** Once a second, closes dialed connections that have stayed quiet long enough. */
    private void closeWhenEveryoneIsThrough(long now) {
        // Runs only on ticks that are multiples of 20, which is once a second at 20 ticks per
        // second.
        if (watches.isEmpty() || now % 20 != 0) {
            return;
        }
        int quietTicks = autoCloseTicks.getAsInt();
        // Iterates over a copy because entries are removed or replaced inside the loop.
        for (var entry : new java.util.ArrayList<>(watches.entrySet())) {
            ConnectionId id = entry.getKey();
            GateController gate = dialingGate(id, entry.getValue().gate());
            if (gate == null) {
                watches.remove(id); // gone, or already on its way shut
                continue;
            }
            // A non-positive quiet time turns auto-close off. A held-open gate or a connection
            // still carrying travellers refreshes its last activity, so the quiet spell restarts
            // only once these stop.
            if (quietTicks <= 0 || holdsOpen.test(gate.gateId())
                    || buffer.carries(id) || io.github.branelia.lantea.jumper.JumperGate.carries(id)) {
                // Putting an existing key into the LinkedHashMap keeps its place in iteration
                // order.
                watches.put(id, new Watch(gate.gateId(), now)); // left alone, or held open
                continue;
            }
            // A player near the gate keeps it open.
            if (playerApproaching(gate)) {
                watches.put(id, new Watch(gate.gateId(), now));
                continue;
            }

            // Zero or less means the quiet spell has run out.
            long left = AutoClose.ticksLeft(now, entry.getValue().lastActivity(), quietTicks);
            if (left <= 0) {
                watches.remove(id);
                LOGGER.info("Gate {} closes connection {}: everyone has gone through", gate.gateId(), id);
                // The watch is removed before the close is requested, so a connection is closed at
                // most once from here.
                gate.apply(new GateEvent.CloseRequested(CloseReason.TRAVELLERS_THROUGH, now));
                continue;
            }

            warnClosing(gate, left);
        }
    }

    /** The gate that dialed this connection, but only while it is still ours to close. */
    @Nullable
    private GateController dialingGate(ConnectionId id, GateId gateId) {
        // A connection that is no longer open is dropped from watches, not closed again.
        if (!wormholeOpen(id)) {
            return null; // already on its way shut
        }
        GateController gate = lookup.apply(gateId).orElse(null);
        if (gate == null || !gate.structureAssembled()
                || !(gate.phase() instanceof GatePhase.Connected connected)
                || !connected.connection().equals(id)
                || connected.role() != io.github.branelia.lantea.core.connection.ConnectionRole.OUTGOING) {
            return null;
        }
        return gate;
    }

    /** Whether a living player stands within the radar radius of this horizon. */
    private boolean playerApproaching(GateController gate) {
        if (!(gate.host() instanceof HorizonSite site) || site.horizonLevel() == null) {
            return false;
        }
        GateFrame frame = site.horizonFrame();
        // Read on every call, so a changed radius takes effect at the next check.
        double radius = radarRadius.getAsDouble();
        for (ServerPlayer p : site.horizonLevel().players()) {
            // Spectators, dead players and players held in the buffer do not keep a gate open.
            if (p.isSpectator() || !p.isAlive() || holds(p)) {
                continue;
            }
            if (AutoClose.sees(frame.toLocal(vector(p.position())),
                    io.github.branelia.lantea.core.transit.HorizonShape.MILKY_WAY, radius)) {
                return true;
            }
        }
        return false;
    }

    /** The action-bar countdown for nearby players, in the last seconds before the gate closes. */
    private static void warnClosing(GateController gate, long ticksLeft) {
        // Rounds up to whole seconds. For example, 81 ticks gives 5 and shows a warning; 101 gives
        // 6 and shows none.
        int seconds = (int) Math.ceil(ticksLeft / 20.0);
        if (seconds > WARNING_SECONDS) {
            return;
        }
        if (!(gate.host() instanceof HorizonSite site) || site.horizonLevel() == null) {
            return;
        }

        GateFrame frame = site.horizonFrame();
        // The centre is the frame origin raised by the horizon's centre height; no other offset is
        // applied.
        Vec3 centre = new Vec3(
                frame.origin().x(),
                frame.origin().y() + HorizonShape.MILKY_WAY.centreUp(),
                frame.origin().z());
        Component message = Component.translatable("lantea.transit.closing_in", seconds);
        for (ServerPlayer p : site.horizonLevel().players()) {
            // Within 16 blocks of the centre, compared squared to avoid a square root.
            if (!p.isSpectator() && p.distanceToSqr(centre) <= WARNING_RANGE_SQUARED) {
                p.displayClientMessage(message, true);
            }
        }
    }

    private static Vector3 vector(Vec3 vec) {
        return new Vector3(vec.x, vec.y, vec.z);
    }
}
