package io.github.branelia.lantea.server.nox;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.nox.NoxRole;
import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Nox guides who lead travellers from the stargate to the camp.
 *
 * <p>A traveller who has not found the camp and stays near the gate long enough is met by a Nox, who walks
 * them to the camp. Once the guide gets close to the camp, it hands over to a camp Nafrayu and is removed.
 */
public final class NoxGuides {

    private static final String FOUND = "lantea:found_nox_camp";

    /** Ticks between checks: once a second. */
    private static final int EVERY = 20;

    /** Ticks a traveller must stay near the gate before a guide comes. */
    private static final int LINGER = 20 * 10;

    /** How near the gate a traveller counts as waiting at it. */
    private static final double BY_THE_GATE = 12 * 4.0;

    /** How near the camp a traveller counts as having found it. */
    private static final double FOUND_NEAR = 20.0;

    /** How near the camp a guide counts as having arrived. */
    private static final double ARRIVED = 14.0;

    /** How far from the traveller a guide appears. */
    private static final double MEET_NEAREST = 10.0;
    /**
     * Guides appear between 10 and 14 blocks away.
     */
    private static final double MEET_FARTHEST = 14.0;

    /**
     * Tries before this must put the guide in the traveller's sight; later tries need not.
     */
    private static final int IN_SIGHT_TRIES = 20;
    /**
     * The last 8 tries place a guide even out of sight.
     */
    private static final int TRIES = 28;

    /** The guide leading each traveller, per level. Not kept across a restart. */
    private static final Map<ServerLevel, Map<UUID, UUID>> LEADING = Collections.synchronizedMap(new WeakHashMap<>());

    /** How long each traveller has stood at the gate, in ticks. Not kept across a restart. */
    private static final Map<UUID, Integer> LINGERED = new java.util.HashMap<>();

    private NoxGuides() {}

    /** Whether any guide is leading a traveller on this level. */
    public static boolean anyLeading(ServerLevel level) {
        Map<UUID, UUID> leading = LEADING.get(level);
        return leading != null && !leading.isEmpty();
    }

    /** Whether this traveller has reached the camp, by any means. */
    public static boolean found(Player player) {
        // Stored at the top of the persistent data, not under PlayerPersisted.
        return player.getPersistentData().getBoolean(FOUND);
    }

    /** The player who takes a traveller's place, after a death or on leaving the End, keeps the flag. */
    public static void onClone(PlayerEvent.Clone event) {
        if (found(event.getOriginal())) {
            event.getEntity().getPersistentData().putBoolean(FOUND, true);
        }
    }

    /** Marks the traveller as having found the camp and sends away any guide leading them. */
    public static void carriedToCamp(ServerLevel level, ServerPlayer player) {
        player.getPersistentData().putBoolean(FOUND, true);
        LINGERED.remove(player.getUUID());
        Map<UUID, UUID> leading = LEADING.get(level);
        // With no lead recorded, remove gives null and no guide is looked up.
        NoxEntity boy = leading == null ? null : boy(level, leading.remove(player.getUUID()));
        if (boy != null) {
            boy.discard();
        }
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs once every 20 ticks, and only on P3X-774.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(NoxSites.NOX)
                || level.getGameTime() % EVERY != 0) {
            return;
        }
        Optional<Planet.Column> site = NoxSites.camp(level.getServer());
        Optional<Planet.Column> gate = PlanetSites.of(level).gate();
        if (site.isEmpty() || gate.isEmpty()) {
            return;
        }
        Map<UUID, UUID> leading = LEADING.computeIfAbsent(level, key -> new java.util.HashMap<>());
        // Stale leads are dropped before players are checked, so a gone guide is never treated as
        // still leading.
        forgetTheGone(level, leading);

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            boolean found = found(player);
            // Coming within 20 blocks of the camp column marks the traveller for good.
            if (!found && within(player.getX(), player.getZ(), site.get(), FOUND_NEAR)) {
                player.getPersistentData().putBoolean(FOUND, true);
                found = true;
            }
            NoxEntity met = boy(level, leading.get(player.getUUID()));
            // Within 14 blocks of the camp the guide hands over and the lead ends.
            if (met != null && within(met.getX(), met.getZ(), site.get(), ARRIVED)) {
                arrive(level, met, site.get());
                leading.remove(player.getUUID());
            } else if (!found && met == null) {
                // Near the gate the count grows by 20 at each check, and anywhere else it drops to
                // zero, so a guide comes after 10 checks in a row near the gate.
                int lingered = within(player.getX(), player.getZ(), gate.get(), BY_THE_GATE)
                        ? LINGERED.merge(player.getUUID(), EVERY, Integer::sum) : 0;
                LINGERED.put(player.getUUID(), lingered);
                if (lingered >= LINGER) {
                    meet(level, player, site.get()).ifPresent(boy -> leading.put(player.getUUID(), boy.getUUID()));
                    LINGERED.remove(player.getUUID());
                }
            } else {
                LINGERED.remove(player.getUUID());
            }
        }
    }

    /** Drops every lead whose guide or traveller is gone, sending away a guide left behind. */
    private static void forgetTheGone(ServerLevel level, Map<UUID, UUID> leading) {
        var it = leading.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            NoxEntity boy = boy(level, entry.getValue());
            Player player = level.getPlayerByUUID(entry.getKey());
            if (boy == null || player == null) {
                if (boy != null) {
                    boy.discard();
                }
                it.remove();
            }
        }
    }

    @Nullable
    private static NoxEntity boy(ServerLevel level, @Nullable UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Entity entity = level.getEntity(uuid);
        // A dead entity or one of another type counts as no guide.
        return entity instanceof NoxEntity boy && boy.isAlive() ? boy : null;
    }

    private static Optional<NoxEntity> meet(ServerLevel level, Player visitor, Planet.Column site) {
        double toCamp = Math.atan2(site.z() - visitor.getZ(), site.x() - visitor.getX());
        for (int tried = 0; tried < TRIES; tried++) {
            // The first 8 tries stay within 0.3 radians of the way to the camp; later ones spread
            // to 0.7.
            double along = toCamp + (level.random.nextDouble() - 0.5) * (tried < 8 ? 0.6 : 1.4);
            double nearness = MEET_NEAREST + level.random.nextDouble() * (MEET_FARTHEST - MEET_NEAREST);
            int x = (int) Math.floor(visitor.getX() + Math.cos(along) * nearness);
            int z = (int) Math.floor(visitor.getZ() + Math.sin(along) * nearness);
            // Unloaded columns are skipped so the search never loads chunks.
            if (!level.isLoaded(new BlockPos(x, 0, z))) {
                continue;
            }
            BlockPos floor = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Not on or over water.
            if (!level.getFluidState(floor).isEmpty() || !level.getFluidState(floor.below()).isEmpty()) {
                continue;
            }
            if (tried < IN_SIGHT_TRIES && !inSight(level, visitor, floor)) {
                continue;
            }
            NoxEntity boy = LanteaEntities.NOX.get().create(level);
            // If no entity can be created, no further tries are made.
            if (boy == null) {
                return Optional.empty();
            }
            boy.moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5,
                    level.random.nextFloat() * 360, 0);
            boy.become(NoxRole.NAFRAYU, 0, NoxRole.NAFRAYU.ordinal());
            // The camp column has no height, so the guide aims at its own floor's height there.
            boy.lead(visitor, new BlockPos(site.x(), floor.getY(), site.z()));
            // A rejected spawn goes on to the next try.
            if (level.addFreshEntity(boy)) {
                return Optional.of(boy);
            }
        }
        return Optional.empty();
    }

    private static void arrive(ServerLevel level, NoxEntity walked, Planet.Column site) {
        // Looks 48 blocks each way around the camp column and 24 up and down from the guide.
        AABB around = new AABB(site.x() - BY_THE_GATE, walked.getY() - 24, site.z() - BY_THE_GATE,
                site.x() + BY_THE_GATE, walked.getY() + 24, site.z() + BY_THE_GATE);
        List<NoxEntity> camp = level.getEntitiesOfClass(NoxEntity.class, around,
                boy -> !boy.leading() && boy.role() == NoxRole.NAFRAYU && boy.place() >= 0);
        camp.stream().findFirst().ifPresent(boy -> boy.showAt(walked.getX(), walked.getY(), walked.getZ()));
        walked.discard();
    }

    /** Whether the ground there can be seen from the traveller's eyes. */
    private static boolean inSight(ServerLevel level, Player visitor, BlockPos floor) {
        Vec3 eye = visitor.getEyePosition();
        Vec3 ground = new Vec3(floor.getX() + 0.5, floor.getY() + 1.2, floor.getZ() + 0.5);
        // Only block colliders stop the sight line; fluids do not. It aims 1.2 above the floor.
        return level.clip(new ClipContext(eye, ground, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, visitor)).getType() == HitResult.Type.MISS;
    }

    private static boolean within(double x, double z, Planet.Column to, double of) {
        double dx = x - to.x();
        double dz = z - to.z();
        // Horizontal distance only; comparing squares needs no square root.
        return dx * dx + dz * dz <= of * of;
    }
}
