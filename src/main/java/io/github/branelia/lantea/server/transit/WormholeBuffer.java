/*
 * Holds travellers in transit through a wormhole until their journey ends. Players stay in the
 * world but are made invisible and pinned high above the exit point. Other entities are saved to
 * NBT, discarded, and kept in a list. Each server tick, `tick` asks every journey for its stage,
 * using whether the connection is still open. On arrival, a raised shield at the exit gate claims
 * the traveller; otherwise the player is moved out or the entity is rebuilt, and a transit
 * cooldown starts. The `holding` map and `carrying` list are the shared state, and `loseEveryone`
 * empties both.
 */
package io.github.branelia.lantea.server.transit;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.core.shield.ShieldHitSound;
import io.github.branelia.lantea.core.transit.TransitCooldowns;
import io.github.branelia.lantea.core.transit.TransitJourney;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.WormholeTravelS2C;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.heliopolis.FourRacesGift;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.slf4j.Logger;

final class WormholeBuffer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This is a squared distance, so a held player may drift 0.1 blocks from the hold point before
     * `pin` teleports them back.
     */
    private static final double HOLD_SLACK_SQUARED = 0.01;

    /**
     * Held players sit this far above the exit level's max build height; for example, a max build
     * height of 320 puts them at y 384.
     */
    private static final int HELD_ABOVE = 64;

    /**
     * This predicate and the two below are tested against the exit's connection each time they are
     * needed, so a wormhole that closes mid-journey changes the stage at the next tick.
     */
    private final Predicate<ConnectionId> wormholeOpen;

    private final Predicate<ConnectionId> rerouted;

    private final Predicate<ConnectionId> intergalactic;

    private final TransitCooldowns cooldowns;

    /**
     * This is read at each cooldown start, so a changed value applies to the next traveller to
     * finish.
     */
    private final IntSupplier cooldownTicks;

    private final Shields shields;

    /**
     * Returns true only when the exit names a gate whose shield is up, after reporting the hit;
     * callers then treat the traveller as consumed. A null gate never strikes.
     */
    private boolean strikesShield(Exit exit, ShieldCrystal.Hit hit, ShieldHitSound sound) {
        if (exit.gate() == null || !shields.up(exit.gate())) {
            return false;
        }
        shields.struck(exit.gate(), hit, sound);
        return true;
    }

    /**
     * A saved type in any category other than MISC counts as a creature hit; MISC types and data
     * with no resolvable type count as a small hit.
     */
    private static ShieldCrystal.Hit hitOf(CompoundTag data) {
        return EntityType.by(data)
                .filter(type -> type.getCategory() != MobCategory.MISC)
                .map(type -> ShieldCrystal.Hit.CREATURE)
                .orElse(ShieldCrystal.Hit.SMALL);
    }

    /**
     * Entities that travel as projectiles pass silently; the sound plays where the entity
     * currently is.
     */
    static void horizonPass(Entity entity) {
        if (TransitService.travelsAsProjectile(entity)) {
            return;
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                LanteaSounds.HORIZON_PASS.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /**
     * Same as the overload above, but the sound plays at the given point in the given level rather
     * than at the entity.
     */
    static void horizonPass(Entity entity, ServerLevel level, Vector3 at) {
        if (TransitService.travelsAsProjectile(entity)) {
            return;
        }
        level.playSound(null, at.x(), at.y(), at.z(),
                LanteaSounds.HORIZON_PASS.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /**
     * Supplied by the owner of the buffer; `iris` decides which kind of strike a shielded player
     * suffers in `lose`.
     */
    interface Shields {

        boolean up(GateId gate);

        void struck(GateId gate, ShieldCrystal.Hit hit, ShieldHitSound sound);

        boolean iris(GateId gate);
    }

    /**
     * Keyed by player UUID; insertion order sets the order in which held players are ticked.
     */
    private final Map<UUID, HeldPlayer> holding = new LinkedHashMap<>();

    /**
     * Each entry holds the full saved NBT of an entity that has already been discarded from the
     * world.
     */
    private final List<StoredEntity> carrying = new ArrayList<>();

    WormholeBuffer(Predicate<ConnectionId> wormholeOpen,
                   Predicate<ConnectionId> rerouted,
                   Predicate<ConnectionId> intergalactic,
                   TransitCooldowns cooldowns,
                   IntSupplier cooldownTicks,
                   Shields shields) {
        this.wormholeOpen = Objects.requireNonNull(wormholeOpen, "wormholeOpen");
        this.rerouted = Objects.requireNonNull(rerouted, "rerouted");
        this.intergalactic = Objects.requireNonNull(intergalactic, "intergalactic");
        this.cooldowns = Objects.requireNonNull(cooldowns, "cooldowns");
        this.cooldownTicks = Objects.requireNonNull(cooldownTicks, "cooldownTicks");
        this.shields = Objects.requireNonNull(shields, "shields");
    }

    boolean holds(UUID traveller) {
        return holding.containsKey(traveller);
    }

    /**
     * Scans both held players and stored entities, so a connection counts as carrying travellers
     * until the last one is released or lost.
     */
    boolean carries(ConnectionId connection) {
        return holding.values().stream()
                .anyMatch(held -> held.exit().connection().equals(connection))
                || carrying.stream()
                .anyMatch(stored -> stored.exit().connection().equals(connection));
    }

    /**
     * Held players take no damage, except from damage types tagged to bypass invulnerability.
     */
    boolean shields(Entity entity, DamageSource source) {
        return holding.containsKey(entity.getUUID())
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * The player's prior invisibility and the reroute flag are captured at hold time; `release`
     * and `lose` restore the former, and a later reroute change does not alter the arrival
     * message.
     */
    void holdPlayer(ServerPlayer player, Exit exit) {
        boolean failsafe = rerouted.test(exit.connection());
        holding.put(player.getUUID(),
                new HeldPlayer(exit, player.isInvisible(), failsafe));
        UnseenTravellers.hide(player);
        player.setInvisible(true);
        pin(player, exit);
        // The client is told the trip is dark when it was rerouted or the connection is carried;
        // it also receives the journey length and whether the trip is intergalactic.
        boolean dark = failsafe || TransitService.carried(exit.connection());
        LanteaNetwork.sendTo(player,
                WormholeTravelS2C.depart(exit.journey().durationTicks(),
                        dark, intergalactic.test(exit.connection())));
    }

    /**
     * Moves the player to the exit at once, without holding them, unless the exit gate's shield is
     * up, in which case the player is lost to the strike instead.
     */
    void passStraight(ServerPlayer player, Exit exit, long now) {
        if (strikesShield(exit, ShieldCrystal.Hit.CREATURE, ShieldStrike.sound(player))) {
            lose(player, exit.gate());
            return;
        }
        UnseenTravellers.hide(player);
        TransitService.move(player, exit.level(), exit.position(), exit.velocity(),
                exit.yaw(), exit.pitch());
        UnseenTravellers.showSoon(player);
        cooldowns.start(player.getUUID(), now, cooldownTicks.getAsInt());
        horizonPass(player);
        if (rerouted.test(exit.connection())) {
            failsafeSaid(player);
        }
    }

    /**
     * If `save` reports false, nothing is stored and the entity stays in the world; otherwise it
     * is discarded only after its data is captured.
     */
    boolean store(Entity entity, Exit exit) {
        CompoundTag data = new CompoundTag();
        if (!entity.save(data)) {
            return false;
        }
        carrying.add(new StoredEntity(exit, data, entity.toString()));
        entity.discard();
        return true;
    }

    void tick(long now) {
        if (!holding.isEmpty()) {
            // This iterates over a copy, because `tickPlayer` removes entries from `holding` while
            // the loop runs.
            for (Map.Entry<UUID, HeldPlayer> entry : new ArrayList<>(holding.entrySet())) {
                tickPlayer(entry.getKey(), entry.getValue(), now);
            }
        }

        if (carrying.isEmpty()) {
            return;
        }
        List<StoredEntity> arriving = new ArrayList<>();
        Iterator<StoredEntity> iterator = carrying.iterator();
        while (iterator.hasNext()) {
            StoredEntity stored = iterator.next();
            TransitJourney.Stage stage =
                    stored.exit().journey().stage(now, wormholeOpen.test(stored.exit().connection()));
            if (stage == TransitJourney.Stage.IN_TRANSIT) {
                continue;
            }
            // Every finished entry leaves the list, whether it was lost, struck a shield, or is
            // arriving.
            iterator.remove();
            if (stage == TransitJourney.Stage.LOST) {
                LOGGER.debug("{} was lost in connection {}", stored.description(), stored.exit().connection());
                continue;
            }
            if (strikesShield(stored.exit(), hitOf(stored.data()), ShieldStrike.sound(stored.data()))) {
                LOGGER.debug("{} struck the shield of gate {}", stored.description(), stored.exit().gate());
                continue;
            }
            arriving.add(stored);
        }
        // Arrivals are released only after the loop, so rebuilding entities never touches
        // `carrying` while its iterator is live.
        arriving.forEach(stored -> release(stored, now));
    }

    void playerLeft(ServerPlayer player) {
        if (holding.containsKey(player.getUUID())) {
            lose(player);
        }
    }

    /**
     * Players not in the online list are dropped from `holding` without being restored.
     */
    void loseEveryone(Iterable<ServerPlayer> online) {
        for (ServerPlayer player : online) {
            if (holding.containsKey(player.getUUID())) {
                lose(player);
            }
        }
        holding.clear();
        carrying.clear();
        UnseenTravellers.clear();
    }

    private void tickPlayer(UUID id, HeldPlayer held, long now) {
        Exit exit = held.exit();
        ServerPlayer player = exit.level().getServer().getPlayerList().getPlayer(id);
        // A player no longer on the server is simply forgotten; their visibility is not restored
        // here.
        if (player == null) {
            holding.remove(id);
            return;
        }
        // A player who died while held gets their visibility back and the LOST message, but no
        // second death.
        if (!player.isAlive()) {
            holding.remove(id);
            UnseenTravellers.showSoon(player);
            player.setInvisible(held.wasInvisible());
            LanteaNetwork.sendTo(player, WormholeTravelS2C.of(WormholeTravelS2C.Stage.LOST));
            return;
        }

        switch (exit.journey().stage(now, wormholeOpen.test(exit.connection()))) {
            case IN_TRANSIT -> pin(player, exit);
            case LOST -> lose(player);
            case ARRIVED -> {
                if (strikesShield(exit, ShieldCrystal.Hit.CREATURE, ShieldStrike.sound(player))) {
                    lose(player, exit.gate());
                    return;
                }
                release(player, held, now);
            }
        }
    }

    /**
     * Fall distance is reset each tick so that being held in the air adds no fall damage. The
     * player is teleported back only when they are in another level or beyond the slack; otherwise
     * their velocity is just zeroed.
     */
    private static void pin(ServerPlayer player, Exit exit) {
        player.fallDistance = 0.0f;
        Vector3 held = heldAt(exit);
        boolean elsewhere = player.level() != exit.level()
                || player.position().distanceToSqr(held.x(), held.y(), held.z()) > HOLD_SLACK_SQUARED;
        if (elsewhere) {
            TransitService.move(player, exit.level(), held, Vector3.ZERO,
                    exit.yaw(), exit.pitch());
        } else {
            player.setDeltaMovement(0.0, 0.0, 0.0);
        }
    }

    private static Vector3 heldAt(Exit exit) {
        return new Vector3(exit.position().x(), exit.level().getMaxBuildHeight() + HELD_ABOVE, exit.position().z());
    }

    private void lose(ServerPlayer player) {
        lose(player, null);
    }

    /**
     * `struck` is null for ordinary losses (`GateDeath` kills the player) and names the gate for
     * shield hits (`ShieldStrike` runs instead). A player who was held is first moved to the exit
     * position, so death or the strike happens at the gate, not at hold height. From
     * `passStraight` nothing is held, so no move is made.
     */
    private void lose(ServerPlayer player, GateId struck) {

        FourRacesGift.lost(player);

        HeldPlayer held = holding.remove(player.getUUID());
        if (held != null) {
            player.setInvisible(held.wasInvisible());

            Exit exit = held.exit();
            TransitService.move(player, exit.level(), exit.position(), Vector3.ZERO,
                    exit.yaw(), exit.pitch());
        }
        UnseenTravellers.showSoon(player);
        LOGGER.debug("{} was lost in a closing wormhole", player.getGameProfile().getName());
        LanteaNetwork.sendTo(player, WormholeTravelS2C.of(WormholeTravelS2C.Stage.LOST));
        if (struck != null) {
            ShieldStrike.strike(player, shields.iris(struck));
        } else {
            GateDeath.die(player, GateDeath.LOST_IN_WORMHOLE);
        }
    }

    /**
     * `holding` is cleared before the move, so if the player lands inside blocks and `lose` is
     * called, `lose` finds nothing held and goes straight to the death without moving the player
     * again.
     */
    private void release(ServerPlayer player, HeldPlayer held, long now) {
        Exit exit = held.exit();
        holding.remove(player.getUUID());
        player.setInvisible(held.wasInvisible());
        TransitService.move(player, exit.level(), exit.position(), exit.velocity(),
                exit.yaw(), exit.pitch());
        UnseenTravellers.showSoon(player);

        if (!exit.level().noCollision(player, player.getBoundingBox())) {
            lose(player);
            return;
        }

        cooldowns.start(player.getUUID(), now, cooldownTicks.getAsInt());
        horizonPass(player);
        LanteaNetwork.sendTo(player, WormholeTravelS2C.of(WormholeTravelS2C.Stage.ARRIVE));
        if (held.rerouted()) {
            failsafeSaid(player);
        }

        FourRacesGift.arrived(player);
    }

    private static void failsafeSaid(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("lantea.dial.failsafe_reroute")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * A stored entity ends here in one of three ways. If it cannot be rebuilt, it is gone after a
     * warning. If it would overlap blocks, it is dropped silently. Only an entity the level
     * accepts gets a cooldown and a horizon sound.
     */
    private void release(StoredEntity stored, long now) {
        Exit exit = stored.exit();
        ServerLevel level = exit.level();

        Optional<Entity> rebuilt = EntityType.create(stored.data(), level);
        if (rebuilt.isEmpty()) {
            LOGGER.warn("{} could not be rebuilt at the end of connection {}",
                    stored.description(), exit.connection());
            return;
        }

        Entity entity = rebuilt.get();
        entity.moveTo(exit.position().x(), exit.position().y(), exit.position().z(),
                exit.yaw(), exit.pitch());
        entity.setYHeadRot(exit.yaw());
        entity.setYBodyRot(exit.yaw());
        entity.setDeltaMovement(exit.velocity().x(), exit.velocity().y(), exit.velocity().z());

        if (!level.noCollision(entity, entity.getBoundingBox())) {
            LOGGER.debug("{} came out into a block and was lost", stored.description());
            return;
        }
        if (level.addFreshEntity(entity)) {
            cooldowns.start(entity.getUUID(), now, cooldownTicks.getAsInt());
            horizonPass(entity);
        }
    }

    /**
     * `gate` may be null, meaning no shield check at the exit; the other object components are
     * required by the constructor.
     */
    record Exit(ConnectionId connection,
                TransitJourney journey,
                ServerLevel level,
                Vector3 position,
                Vector3 velocity,
                float yaw,
                float pitch,
                GateId gate) {

        Exit {
            Objects.requireNonNull(connection, "connection");
            Objects.requireNonNull(journey, "journey");
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(velocity, "velocity");
        }
    }

    /**
     * `wasInvisible` restores the player's own invisibility, so a player who was already invisible
     * stays invisible after travel.
     */
    private record HeldPlayer(Exit exit, boolean wasInvisible, boolean rerouted) {
    }

    /**
     * `description` is the entity's `toString` taken before it was discarded, kept only for log
     * messages.
     */
    private record StoredEntity(Exit exit, CompoundTag data, String description) {
    }
}
