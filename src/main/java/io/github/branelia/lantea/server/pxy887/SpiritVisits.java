package io.github.branelia.lantea.server.pxy887;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.pxy887.SpiritsAnger;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.entity.spirits.RavenEntity;
import io.github.branelia.lantea.entity.spirits.SpiritWolf;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.SpiritsDarkS2C;
import io.github.branelia.lantea.network.packet.SpiritsMistS2C;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The visible side of the spirits' anger on PXY-887: ravens that land or circle, wolves that watch
 * and howl, a mist that slows and blinds, and being taken away through a gate.  Long-running
 * visits are small state objects ticked until they report themselves done.
 */
final class SpiritVisits {

    /** A long-running visit, ticked until it reports itself done. */
    interface Visit {
        /** One server tick; returns {@code true} once the visit is over. */
        boolean tick(MinecraftServer server);

        /** Undo what the visit did to the player; does nothing by default. */
        default void end(MinecraftServer server) {}
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Returned when an omen found no way to show itself — it ends on its first tick. */
    private static final Visit NOTHING = server -> true;

    /** Radius within which a nearby player may notice a spawning spirit. */
    private static final double UNNOTICED = 48.0;
    /** How many blocks up or down the ground search reaches. */
    private static final int STEEP = 12;

    /** Longest a watching visit may run, in ticks. */
    private static final int LONGEST_WATCH = 1200;

    private SpiritVisits() {}

    /** Start the visit for {@code omen} and log whether it could be shown. */
    static Visit of(SpiritsAnger.Omen omen, int turn, ServerLevel level, ServerPlayer player) {
        Visit visit = sent(omen, turn, level, player);
        LOGGER.debug("PXY-887 spirits: {} (turn {}) for {} at {}: {}",
                omen, turn, player.getGameProfile().getName(), player.blockPosition().toShortString(),
                visit == NOTHING ? "found no way to show itself" : "sent");
        return visit;
    }

    /** Picks the visit for the omen. */
    private static Visit sent(SpiritsAnger.Omen omen, int turn, ServerLevel level, ServerPlayer player) {
        return switch (omen) {
            case RAVEN -> ravens(level, player, turn);
            case WOLF -> wolves(level, player, turn);
            case MIST -> new Mist(player.getUUID(), turn, level.getRandom());
            case TAKEN -> new Taken(player.getUUID(), 0);
            // A turn of 0 is raised to 1 because an exile of 0 would mean taken, not expelled.
            case EXPELLED -> new Taken(player.getUUID(), Math.max(1, turn));
        };
    }

    /** Show a line on the action bar. */
    private static void tell(ServerPlayer player, String line) {
        player.displayClientMessage(Component.translatable(line), true);
    }

    /** Play the whispers sound at the player. */
    private static void whisper(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                LanteaSounds.PXY887_WHISPERS.get(), SoundSource.AMBIENT, 1.0F,
                0.88F + player.getRandom().nextFloat() * 0.2F);
    }

    /** Tell the client to darken ({@code dark}) or lighten its screen over {@code ticks}. */
    private static void dark(ServerPlayer player, boolean dark, int ticks) {
        LanteaNetwork.sendTo(player, new SpiritsDarkS2C(dark, ticks));
    }

    // ---- Shared placement -------------------------------------------------------------

    /**
     * Whether a spirit may appear in {@code box} unnoticed: no player within {@link #UNNOTICED}
     * blocks of it, or nobody can see it.
     */
    private static boolean unnoticed(ServerLevel level, AABB box) {
        Vec3 middle = box.getCenter();
        // Either test is enough: nobody within UNNOTICED (48) blocks, or nobody can see the box.
        return level.getNearestPlayer(middle.x, middle.y, middle.z, UNNOTICED, false) == null
                || !Sight.seen(level, box);
    }

    /**
     * Search the column at {@code x, z} from {@code reach} blocks above {@code around} down to
     * {@code reach} blocks below for a dry spot on a sturdy block (or leaves, if allowed) where
     * {@code type} fits.
     */
    @Nullable
    private static Vec3 ground(ServerLevel level, int x, int z, double around, int reach,
                               EntityType<?> type, boolean leaves) {
        int middle = Mth.floor(around);
        // isLoaded is a per-chunk check, so one test covers the whole column. The search never
        // loads chunks.
        if (!level.isLoaded(new BlockPos(x, middle, z))) return null;
        // The search runs top down, so the highest fitting spot wins. A reach of 12 tries 25
        // heights.
        for (int y = middle + reach; y >= middle - reach; y--) {
            BlockPos at = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(at.below());
            boolean stands = below.isFaceSturdy(level, at.below(), Direction.UP)
                    || (leaves && below.getBlock() instanceof LeavesBlock);
            // Both the spot and the block under it must be dry, so waterlogged leaves do not count
            // as a perch.
            if (!stands || !level.getFluidState(at).isEmpty() || !level.getFluidState(at.below()).isEmpty()) continue;
            Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
            if (level.noCollision(type.getDimensions().makeBoundingBox(spot))) return spot;
        }
        return null;
    }

    /**
     * Waits until every spirit it raised has left the world, or {@link #LONGEST_WATCH} ticks
     * have passed.
     */
    private static final class Watching implements Visit {
        private final List<? extends Entity> spirits;
        private int t;

        Watching(List<? extends Entity> spirits) {
            this.spirits = spirits;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            // The visit ends after at most LONGEST_WATCH ticks (60 s), even if spirits remain.
            return ++t >= LONGEST_WATCH || allGone(spirits);
        }
    }

    /** Whether every spirit has been removed from the world. */
    private static boolean allGone(List<? extends Entity> spirits) {
        for (Entity spirit : spirits) if (!spirit.isRemoved()) return false;
        return true;
    }

    // ---- Ravens: land, pass over or circle -------------------------------------------

    private static Visit ravens(ServerLevel level, ServerPlayer player, int turn) {
        RandomSource random = level.getRandom();
        if (turn <= 1) {
            // First turn: a single raven lands nearby, or else flies over.
            RavenEntity raven = random.nextFloat() < 0.85F ? lander(level, player, false) : null;
            if (raven == null) raven = passer(level, player);
            return raven != null ? new Watching(List.of(raven)) : NOTHING;
        }
        // Later turns: a flock circles over the player, lower and larger from turn 3 on.
        boolean low = turn >= 3;
        int count = low ? 4 + random.nextInt(3) : 2 + random.nextInt(2);            // 4-6 / 2-3
        // Stay is in ticks: 18-25 s (360-500 ticks) when low, 12-18 s (240-360 ticks) otherwise.
        int stay = 20 * (low ? 18 + random.nextInt(8) : 12 + random.nextInt(7));     // ticks
        boolean clockwise = random.nextBoolean();                                    // the flock turns one way
        List<RavenEntity> flock = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The radius is 6-9.5 blocks when low and 9-12.5 otherwise. The height above the eyes
            // is 7-11 or 13-17.
            double radius = (low ? 6.0 : 9.0) + random.nextDouble() * 3.5;
            double height = (low ? 7.0 : 13.0) + random.nextDouble() * 4.0;
            RavenEntity raven = toward(level, player, player.getEyePosition().add(0.0, height, 0.0));
            if (raven != null) {
                // An extra 0-59 ticks per raven keeps the flock from all leaving on the same tick.
                raven.circle(player, radius, height, stay + random.nextInt(60), clockwise);
                flock.add(raven);
            }
        }
        // On later turns the lander is quiet. On the first turn it is not.
        RavenEntity lander = lander(level, player, true);   // one more lands nearby
        if (lander != null) flock.add(lander);
        return flock.isEmpty() ? NOTHING : new Watching(flock);
    }

    /** A single quiet raven that lands nearby, or flies over if it cannot land. */
    static Visit quietRaven(ServerLevel level, ServerPlayer player) {
        RavenEntity raven = level.getRandom().nextFloat() < 0.85F ? lander(level, player, true) : null;
        if (raven == null) raven = passer(level, player);
        return raven == null ? NOTHING : new Watching(List.of(raven));
    }

    /**
     * Spawn a raven behind the player, unnoticed, and have it land on a {@link #perch} the player
     * can see; {@code quiet} is handed on to the raven.
     */
    @Nullable
    private static RavenEntity lander(ServerLevel level, ServerPlayer player, boolean quiet) {
        RandomSource random = level.getRandom();
        Vec3 perch = perch(level, player);
        if (perch == null) return null;
        Vec3 look = flat(player.getViewVector(1.0F));
        EntityType<RavenEntity> type = LanteaEntities.RAVEN.get();
        // The first 48 tries start near and need a clear line to the perch. The last 48 start far
        // off and skip the line check.
        for (int i = 0; i < 96; i++) {
            boolean far = i >= 48;
            // It comes in from behind the player, wider and farther on later tries.
            Vec3 back = look.reverse().yRot((float) ((random.nextDouble() - 0.5) * Math.PI * (far ? 1.6 : 0.9)));
            // Near starts are 22-32 blocks out and 9-19 blocks up. Far starts are 56-66 out and
            // 18-28 up.
            Vec3 start = perch.add(back.scale((far ? 56.0 : 22.0) + random.nextDouble() * 10.0))
                    .add(0.0, (far ? 18.0 : 9.0) + random.nextDouble() * 10.0, 0.0);
            Vec3 to = perch.add(0.0, 0.3, 0.0);
            // The start must be in an entity-ticking chunk, or the raven would sit there frozen.
            if (!level.isPositionEntityTicking(BlockPos.containing(start))
                    || !unnoticed(level, type.getDimensions().makeBoundingBox(start))) {
                continue;
            }
            if (far || Sight.clear(level, start, to, null)) {
                RavenEntity raven = spawn(level, type, start, perch);
                if (raven != null) raven.landFor(player, perch, quiet);
                return raven;
            }
        }
        return null;
    }

    /** Spawn a raven high up to one side and send it over the player's head. */
    @Nullable
    private static RavenEntity passer(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.getRandom();
        EntityType<RavenEntity> type = LanteaEntities.RAVEN.get();
        for (int i = 0; i < 96; i++) {
            boolean far = i >= 48;
            // A random heading; near starts need a clear line to the end point, far ones don't.
            Vec3 way = new Vec3(1.0, 0.0, 0.0).yRot((float) (random.nextDouble() * Math.PI * 2.0));
            // The raven flies 18-28 blocks above the player's eyes, from 40 (or 60) blocks before
            // the player to 70 blocks past.
            Vec3 over = new Vec3(player.getX(), player.getEyeY() + 18.0 + random.nextDouble() * 10.0, player.getZ());
            Vec3 start = over.subtract(way.scale(far ? 60.0 : 40.0));
            Vec3 past = over.add(way.scale(70.0));
            if (!level.isPositionEntityTicking(BlockPos.containing(start))
                    || !unnoticed(level, type.getDimensions().makeBoundingBox(start))) {
                continue;
            }
            if (far || Sight.clear(level, start, past, null)) {
                RavenEntity raven = spawn(level, type, start, past);
                if (raven != null) raven.passOver(player, past);
                return raven;
            }
        }
        return null;
    }

    /** Spawn a raven unnoticed some way off from {@code point}, facing toward it. */
    @Nullable
    private static RavenEntity toward(ServerLevel level, ServerPlayer player, Vec3 point) {
        RandomSource random = level.getRandom();
        EntityType<RavenEntity> type = LanteaEntities.RAVEN.get();
        for (int i = 0; i < 96; i++) {
            boolean far = i >= 48;
            Vec3 way = new Vec3(1.0, 0.0, 0.0).yRot((float) (random.nextDouble() * Math.PI * 2.0));
            // Starts are 36-48 blocks off (56-68 when far) and 4-12 blocks above the point.
            Vec3 start = point.add(way.scale((far ? 56.0 : 36.0) + random.nextDouble() * 12.0))
                    .add(0.0, 4.0 + random.nextDouble() * 8.0, 0.0);
            if (!level.isPositionEntityTicking(BlockPos.containing(start))
                    || !unnoticed(level, type.getDimensions().makeBoundingBox(start))) {
                continue;
            }
            // Far starts need no clear line to the point.
            if (far || Sight.clear(level, start, point, null)) return spawn(level, type, start, point);
        }
        return null;
    }

    /** A spot 9-15 blocks from the player, on ground or leaves, in clear sight of the player's eyes. */
    @Nullable
    private static Vec3 perch(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.getRandom();
        Vec3 eye = player.getEyePosition();
        EntityType<RavenEntity> type = LanteaEntities.RAVEN.get();
        for (int i = 0; i < 96; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0, distance = 9.0 + random.nextDouble() * 6.0;
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance), z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            Vec3 spot = ground(level, x, z, player.getY(), STEEP, type, true);
            if (spot != null && Sight.clear(level, eye, spot.add(0.0, 0.4, 0.0), player)) return spot;
        }
        return null;
    }

    /** Spawn a raven at {@code at} facing {@code toward}; {@code null} if it could not be created. */
    @Nullable
    private static RavenEntity spawn(ServerLevel level, EntityType<RavenEntity> type, Vec3 at, Vec3 toward) {
        RavenEntity raven = type.create(level);
        if (raven == null) return null;
        Vec3 way = toward.subtract(at);
        // This converts the direction to a Minecraft yaw, where 0 faces +Z. For example, a
        // direction of (0, 0, 1) gives atan2 = 90 degrees, minus 90 = 0, so the raven faces south.
        raven.moveTo(at.x, at.y, at.z, (float) (Mth.atan2(way.z, way.x) * Mth.RAD_TO_DEG) - 90.0F, 0.0F);
        level.addFreshEntity(raven);
        return raven;
    }

    // ---- Wolves: one watcher, or a pack that howls -------------------------------------

    /**
     * One wolf on the first turn, a few ahead of the player on the second, and a pack all around
     * from the third.  Each wolf spawns unnoticed and is given a spot in the player's sight to show
     * itself at; without such a spot it spawns where the player can see it.
     */
    private static Visit wolves(ServerLevel level, ServerPlayer player, int turn) {
        if (Spirits.firstToday(player, "quiet")) tell(player, "lantea.spirits.wolf.3");
        RandomSource random = level.getRandom();
        Vec3 look = flat(player.getViewVector(1.0F));
        double ahead = Math.atan2(look.z, look.x);
        boolean round = turn >= 3;     // all around the player from turn 3
        int count = turn <= 1 ? 1 : round ? 4 + random.nextInt(2) : 2 + random.nextInt(2);   // 1 | 4-5 / 2-3
        List<Vec3> shown = new ArrayList<>();
        List<SpiritWolf> pack = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // From turn 3 the wolves are spaced evenly around the player, 90 degrees apart for 4.
            // Otherwise they are spaced 0.6 rad apart around the view direction: for 3 wolves,
            // offsets of -0.6, 0 and 0.6.
            double angle = round ? ahead + i * Math.PI * 2 / count
                    : ahead + (count == 1 ? 0.0 : (i - (count - 1) / 2.0) * 0.6);   // spread around the view direction
            // Show spots are 7-11 blocks out within 0.4 rad from turn 3, else 8-12 blocks out
            // within 0.35 rad.
            Vec3 show = showSpot(level, player, angle, round ? 0.4 : 0.35, round ? 7.0 : 8.0, 4.0, shown);
            SpiritWolf wolf = null;
            if (show != null) {
                // Spawn unnoticed: first near the bearing, then anywhere around, then far off.
                wolf = wolfAt(level, player, angle, 0.9, 14.0, 8.0, false);
                if (wolf == null) wolf = wolfAt(level, player, angle, Math.PI, 10.0, 10.0, false);
                if (wolf == null) wolf = wolfAt(level, player, angle, 1.2, 48.0, 10.0, false);
            }
            if (wolf == null) {
                // No spot to show at: spawn somewhere the player can see.
                show = null;
                wolf = wolfAt(level, player, angle, Math.PI, 10.0, 8.0, true);
            }
            if (wolf != null) {
                // Only a wolf that actually spawned reserves its show spot for spacing the rest.
                if (show != null) shown.add(show);
                wolf.watch(player, turn <= 1, show);
                pack.add(wolf);
            }
        }
        if (pack.isEmpty()) return NOTHING;
        // The first turn only watches. Later turns howl at ticks 60, 90 and 110 (round) or once at
        // 70.
        return turn <= 1 ? new Watching(pack) : new Pack(pack, round ? new int[]{60, 90, 110} : new int[]{70});
    }

    /**
     * A spot around {@code angle} that the player can see, more than 3 blocks from every spot in
     * {@code taken}; {@code null} if none is found.
     */
    @Nullable
    private static Vec3 showSpot(ServerLevel level, ServerPlayer player, double angle, double spread,
                                 double near, double depth, List<Vec3> taken) {
        RandomSource random = level.getRandom();
        EntityType<SpiritWolf> type = LanteaEntities.SPIRIT_WOLF.get();
        for (int i = 0; i < 48; i++) {
            double a = angle + (random.nextDouble() - 0.5) * 2.0 * spread;
            double distance = near + random.nextDouble() * depth;
            int x = Mth.floor(player.getX() + Math.cos(a) * distance), z = Mth.floor(player.getZ() + Math.sin(a) * distance);
            Vec3 spot = ground(level, x, z, player.getY(), STEEP, type, false);
            if (spot == null) continue;
            if (!Sight.clear(level, spot.add(0.0, 0.7, 0.0), player.getEyePosition(), null)) continue;
            boolean apart = true;
            // A square distance of 9 is 3 blocks.
            for (Vec3 other : taken) apart &= other.distanceToSqr(spot) > 9.0;   // keep the wolves apart
            if (apart) return spot;
        }
        return null;
    }

    /**
     * Spawn a spirit wolf around {@code angle}, facing the player, where no other spirit wolf is
     * close and it goes unnoticed; with {@code seesThem} the player must also see the spot.
     */
    @Nullable
    private static SpiritWolf wolfAt(ServerLevel level, ServerPlayer player, double angle, double spread,
                                     double near, double depth, boolean seesThem) {
        RandomSource random = level.getRandom();
        EntityType<SpiritWolf> type = LanteaEntities.SPIRIT_WOLF.get();
        for (int i = 0; i < 96; i++) {
            double a = angle + (random.nextDouble() - 0.5) * 2.0 * spread;
            double distance = near + random.nextDouble() * depth;
            int x = Mth.floor(player.getX() + Math.cos(a) * distance), z = Mth.floor(player.getZ() + Math.sin(a) * distance);
            // Far spots search a taller column.
            Vec3 spot = ground(level, x, z, player.getY(), near >= 48.0 ? 36 : STEEP, type, false);
            if (spot == null) continue;
            AABB box = type.getDimensions().makeBoundingBox(spot);
            // This skips spots with another spirit wolf within 1.5 blocks, so the pack does not
            // stack.
            if (!level.getEntitiesOfClass(SpiritWolf.class, box.inflate(1.5)).isEmpty()) continue;
            if (!unnoticed(level, box)) continue;
            if (seesThem && !Sight.clear(level, spot.add(0.0, 0.7, 0.0), player.getEyePosition(), null)) continue;
            SpiritWolf wolf = type.create(level);
            if (wolf == null) return null;
            // This yaw faces the player, by the same conversion as in spawn. Head and body are set
            // too, so the wolf does not turn toward the player on its first tick.
            float facing = (float) (Mth.atan2(player.getZ() - spot.z, player.getX() - spot.x) * Mth.RAD_TO_DEG) - 90.0F;
            wolf.moveTo(spot.x, spot.y, spot.z, facing, 0.0F);
            wolf.setYHeadRot(facing);
            wolf.setYBodyRot(facing);
            level.addFreshEntity(wolf);
            return wolf;
        }
        return null;
    }

    /** A pack whose wolves howl in turn at the given ticks, until all are gone or time runs out. */
    private static final class Pack implements Visit {
        private final List<SpiritWolf> wolves;
        private final int[] howls;
        private int t;

        Pack(List<SpiritWolf> wolves, int[] howls) {
            this.wolves = wolves;
            this.howls = howls;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            t++;
            // Howl k is given by wolf k, wrapping around the pack.
            for (int k = 0; k < howls.length; k++) {
                // Howl k is given by wolf k % size. If there are fewer wolves than howls, one wolf
                // howls more than once. A howl whose wolf was removed is skipped, not passed to
                // another wolf.
                SpiritWolf wolf = wolves.get(k % wolves.size());
                if (t == howls[k] && !wolf.isRemoved()) {
                    wolf.level().playSound(null, wolf.getX(), wolf.getY(), wolf.getZ(),
                            SoundEvents.WOLF_HOWL, SoundSource.NEUTRAL, 3.0F, 0.9F + wolf.getRandom().nextFloat() * 0.2F);
                }
            }
            return t >= LONGEST_WATCH || allGone(wolves);
        }
    }

    // ---- Mist -------------------------------------------------------------------------

    /**
     * A mist around the player, longer and heavier with each turn: slowness always, blindness from
     * turn 2, mining fatigue from turn 3 and freezing from turn 4, with whispers and smoke while it
     * lasts.  Ends early once the player leaves PXY-887 or goes offline.
     */
    private static final class Mist implements Visit {
        /** Highest frozen-tick count the mist builds up. */
        private static final int FROST = 130;
        private final UUID traveller;
        private final int turn, length;
        private int t;

        Mist(UUID traveller, int turn, RandomSource random) {
            this.traveller = traveller;
            this.turn = Math.max(1, turn);
            // Turns above 5 last as long as turn 5. Lengths are in ticks.
            length = switch (Math.min(this.turn, 5)) {
                case 1 -> 120 + random.nextInt(81);      // ~6-10s
                case 2 -> 240 + random.nextInt(121);     // ~12-18s
                case 3 -> 400 + random.nextInt(201);     // ~20-30s
                case 4 -> 600 + random.nextInt(201);     // ~30-40s
                default -> 800 + random.nextInt(301);    // ~40-55s
            };
        }

        @Override
        public boolean tick(MinecraftServer server) {
            ServerPlayer player = server.getPlayerList().getPlayer(traveller);
            // The mist ends when the player leaves PXY-887 or goes offline. Effects already given
            // keep their own durations.
            if (player == null || !player.level().dimension().equals(SalishVillage.PXY887)) return true;
            if (t == 0) {
                // The flags give effects with no particles but with an icon, all lasting the
                // mist's length.
                if (turn >= 2) player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, length, 0, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, length, Math.min(turn - 1, 3), false, false, true));
                if (turn >= 3) player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, length, Math.min(turn - 3, 2), false, false, true));
                whisper(player);
                tell(player, "lantea.spirits.mist.1");
                // The client draws the mist for its length and turn.
                LanteaNetwork.sendTo(player, new SpiritsMistS2C(length, turn));
            } else if (t == 100 && Spirits.firstToday(player, "voices")) {
                tell(player, "lantea.spirits.mist.2");
            } else if (t == 200 && turn >= 4 && Spirits.firstToday(player, "cold")) {
                tell(player, "lantea.spirits.mist.3");
            }
            // Whispers come every 120 ticks on turn 2, 100 on turn 3 and 80 from turn 4. Turn 1
            // whispers only once, and none come in the last 40 ticks.
            int every = turn == 2 ? 120 : (turn == 3 ? 100 : 80);    // later turns whisper more often
            if (turn > 1 && t > 0 && t % every == 0 && t < length - 40) whisper(player);
            // From turn 4 the player freezes, up to FROST ticks, until shortly before the end.
            if (turn >= 4 && t < length - 60) player.setTicksFrozen(Math.max(player.getTicksFrozen(), Math.min(FROST, t + 2)));
            // Smoke comes every third tick: 7 puffs on turn 1, rising to 16 from turn 4, inside a
            // 7 by 2.2 by 7 box.
            if (t % 3 == 0 && player.level() instanceof ServerLevel level) {
                RandomSource random = level.getRandom();
                for (int i = 0; i < 4 + 3 * Math.min(turn, 4); i++) {
                    level.sendParticles(ParticleTypes.WHITE_SMOKE,
                            player.getX() + (random.nextDouble() - 0.5) * 7.0,
                            player.getY() + random.nextDouble() * 2.2,
                            player.getZ() + (random.nextDouble() - 0.5) * 7.0, 1, 0.4, 0.15, 0.4, 0.005);
                }
            }
            // The counter rises after the work, so the opening effects run on tick 0.
            return ++t >= length;
        }
    }

    // ---- Taken: set down by the gate, or expelled -------------------------------------

    /**
     * The screen goes dark, the player's trinium is taken and their standing changed.  With no
     * exile they wake beside PXY-887's gate; when expelled they are carried through the gate they
     * came in by (or another one home), or else sent to the overworld spawn, and told how long
     * they are barred.
     */
    private static final class Taken implements Visit {
        private static final int TOLD_AFTER = 80;   // ticks after the carry before the barred line is shown
        private final UUID traveller;
        /** Length of the expulsion; 0 means the player is only taken, not expelled. */
        private final int exile;
        private int t; @Nullable private GateRecord gate; private int sentAt = -1; private boolean blind;

        Taken(UUID traveller, int exile) { this.traveller = traveller; this.exile = exile; }

        @Override
        public boolean tick(MinecraftServer server) {
            ServerPlayer player = server.getPlayerList().getPlayer(traveller);
            Optional<LanteaServerServices> found = LanteaServerServices.get(server);
            // An offline player or missing services ends the visit at once. end() then lightens
            // the screen if the player can still be found.
            if (player == null || found.isEmpty()) { end(server); return true; }
            t++;
            // Once the player has been carried, the only thing left is to wait TOLD_AFTER ticks (4
            // s) and show the barred line.
            if (sentAt >= 0) {
                if (t - sentAt < TOLD_AFTER) return false;
                tell(player, barredLine());
                return true;
            }
            return dark(server, found.get(), player);
        }

        /** Darken the player's screen. */
        private void black(ServerPlayer player) {
            blind = true;
            // The screen darkens over 50 ticks.
            SpiritVisits.dark(player, true, 50);
        }

        /** Lighten the screen again over {@code ticks}, if this visit darkened it. */
        private void wake(ServerPlayer player, int ticks) {
            if (blind) {
                blind = false;
                SpiritVisits.dark(player, false, ticks);
            }
        }

        private boolean dark(MinecraftServer server, LanteaServerServices services, ServerPlayer player) {
            if (!(player.level() instanceof ServerLevel level) || !level.dimension().equals(SalishVillage.PXY887)) {
                wake(player, 20);
                return true;
            }
            if (t == 1) {
                black(player);
                // Slowness VII (amplifier 6), with no icon, holds the player in place during the
                // dark.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 6, false, false, false));
                whisper(player);
                tell(player, "lantea.spirits.taken.1");
                // Expelled players go to the gate they came home through. Taken players go to
                // PXY-887's own gate.
                gate = exile > 0 ? home(server, services).orElse(null)
                        : planetGate(server, services, SalishVillage.PXY887.location().toString()).orElse(null);
                ServerLevel there = gate == null ? null : levelOf(server, gate);
                if (there != null) {
                    // Keep the chunks around the gate loaded.
                    BlockPos at = new BlockPos(gate.location().x(), gate.location().y(), gate.location().z());
                    // The ticket keeps a radius of 3 chunks around the gate loaded, so that
                    // stand() can later find the gate's horizon. It is added once, on the first
                    // tick.
                    there.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(at), 3, at);
                }
            }
            // The first 60 ticks are darkness only, covering the 50-tick fade before anything
            // moves.
            if (t < 60) return false;
            Optional<Spot> spot = gate == null ? Optional.empty() : stand(services, gate, player, AHEAD, NEAR);
            // The visit looks for a spot until tick 200, then goes on without one. With no exile
            // that means the fallback surface; when expelled it means the overworld spawn.
            if (spot.isEmpty() && t < 200) return false;
            SpiritsStandings standings = SpiritsStandings.of(server);
            // The dug count is read before the standing changes. Trinium is taken before the
            // player is moved.
            takeStone(player, standings.of(server, traveller).dug());
            long now = SpiritsStandings.now(server);
            standings.change(server, traveller, exile > 0 ? s -> s.expelled(now) : SpiritsAnger.Standing::taken);
            player.stopRiding();
            if (exile == 0) {
                // The wake-up spot is always in PXY-887's level, the level the player is in.
                Spot wake = spot.orElseGet(() -> fallback(level, gate));
                // Yaw is spread up to 70 degrees either side of facing the gate.
                float yaw = wake.yaw() + (level.getRandom().nextFloat() - 0.5F) * 140.0F;
                player.teleportTo(level, wake.at().x, wake.at().y, wake.at().z, yaw, 0.0F);
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 320, 2, false, false, false));
                wake(player, 220);
                tell(player, "lantea.spirits.taken.2");
                return true;
            }
            ServerLevel there = gate == null ? null : levelOf(server, gate);
            // When expelled with no spot, or the gate's dimension is not loaded, the player is
            // sent to the overworld spawn instead.
            if (spot.isEmpty() || there == null) return sendHome(server, player);
            player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // The yaw is turned 180 degrees from facing the gate, so the carried player faces out
            // from it.
            services.transit().carryAway(player, there, spot.get().at(), spot.get().yaw() + 180.0F, services.tickCount());
            wake(player, 50);
            sentAt = t;
            // The visit stays alive so the barred line can be shown TOLD_AFTER ticks after the
            // carry.
            return false;
        }

        /** The assembled gate the player came through, if not on PXY-887, else the overworld's gate. */
        private Optional<GateRecord> home(MinecraftServer server, LanteaServerServices services) {
            // A gate only counts if it is assembled and not on PXY-887. Otherwise the overworld's
            // gate is used, and empty means the player is sent to spawn.
            return SpiritsStandings.of(server).cameThrough(traveller)
                    .flatMap(id -> services.registry().byId(new GateId(id)))
                    .filter(record -> record.assembled()
                            && !record.location().dimension().equals(SalishVillage.PXY887.location().toString()))
                    .or(() -> planetGate(server, services, "minecraft:overworld"));
        }

        /** Translation key telling how long the player is barred. */
        private String barredLine() {
            return "lantea.spirits.expelled." + SpiritsAnger.barDays(exile);
        }

        private boolean sendHome(MinecraftServer server, ServerPlayer player) {
            player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            // The heightmap gives the first free height above the top solid non-leaf block, so the
            // player lands standing on it.
            int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
            player.teleportTo(overworld, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, player.getYRot(), 0.0F);
            wake(player, 220); tell(player, barredLine());
            return true;
        }

        @Override public void end(MinecraftServer server) {
            ServerPlayer player = server.getPlayerList().getPlayer(traveller);
            // Only the screen is restored. Standing and inventory changes stay.
            if (player != null) wake(player, 20);
        }
    }

    private static @Nullable ServerLevel levelOf(MinecraftServer server, GateRecord gate) {
        // A malformed id or an unloaded dimension gives null.
        var id = ResourceLocation.tryParse(gate.location().dimension());
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private record Spot(Vec3 at, float yaw) {}

    /** Offsets across the gate's face and out in front of it tried when looking for a place to stand. */
    private static final double[] AHEAD = {0.0};
    private static final double[] NEAR = {3.0, 4.0, 2.5, 5.0, 6.0};

    /**
     * The first place in front of the gate, in the gate's own frame, where the player fits standing
     * on solid ground; empty if the gate has no loaded horizon.
     */
    private static Optional<Spot> stand(LanteaServerServices services, GateRecord record,
                                        ServerPlayer player, double[] acrosses, double[] depths) {
        var controller = services.controller(record.id());
        if (controller.isEmpty() || !(controller.get().host() instanceof HorizonSite site)
                || !(site.horizonLevel() instanceof ServerLevel level)) return Optional.empty();
        GateFrame frame = site.horizonFrame();
        // The first fit wins. For each depth, lower heights from -1 to 3 are preferred.
        for (double across : acrosses) for (double depth : depths) for (int up = -1; up <= 3; up++) {
            Optional<Spot> spot = standable(level, frame, player, across, up, depth);
            if (spot.isPresent()) return spot;
        }
        return Optional.empty();
    }

    /** The spot if the player fits there and has something under their feet, facing the gate's centre line. */
    private static Optional<Spot> standable(ServerLevel level, GateFrame frame, ServerPlayer player, double across, int up, double depth) {
        Vector3 w = frame.toWorld(new Vector3(across, up, depth));
        Vec3 at = new Vec3(w.x(), w.y(), w.z());
        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(at);
        // This is a thin slab 0.6 wide, just under the feet. Something must collide with it for
        // the spot to count as ground.
        AABB under = new AABB(at.x - 0.3, at.y - 0.25, at.z - 0.3, at.x + 0.3, at.y - 0.01, at.z + 0.3);
        if (level.noCollision(player, box) && !level.noCollision(player, under)) {
            Vector3 m = frame.toWorld(new Vector3(0, up, 0));
            // Facing the gate's centre line at the same height. Carrying someone away adds 180 to
            // this, so they face away from the gate.
            float yaw = (float) (Mth.atan2(m.z() - at.z, m.x() - at.x) * Mth.RAD_TO_DEG) - 90.0F;
            return Optional.of(new Spot(at, yaw));
        }
        return Optional.empty();
    }

    /** The surface a few blocks off the gate, or at fixed coordinates when there is no gate. */
    private static Spot fallback(ServerLevel level, @Nullable GateRecord gate) {
        int x = gate == null ? 50 : gate.location().x() + 3;
        int z = gate == null ? -95 : gate.location().z() + 3;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Spot(new Vec3(x + 0.5, y, z + 0.5), 0.0F);
    }

    /** The gate in {@code dimension} holding the planet's address, else any assembled gate there. */
    private static Optional<GateRecord> planetGate(MinecraftServer server, LanteaServerServices services, String dimension) {
        var all = services.registry().all();
        var address = planetAddress(server, dimension);
        // A gate holding the planet's address comes first. After that, any assembled gate in the
        // dimension is used.
        return address.flatMap(own -> all.stream()
                        .filter(r -> r.location().dimension().equals(dimension) && r.addresses().contains(own)).findFirst())
                .or(() -> all.stream()
                        .filter(r -> r.location().dimension().equals(dimension) && r.assembled()).findFirst());
    }

    private static Optional<GateAddress> planetAddress(MinecraftServer server, String dimension) {
        var planet = PlanetLoader.current().byDimension(dimension);
        long seed = server.getWorldData().worldGenOptions().seed();
        return planet.flatMap(found -> PlanetAddresses.of(found, seed, LanteaConfig.planetAddressesRandom()));
    }

    /** Remove all trinium ore and up to {@code dug} trinium nuggets from the player's inventory. */
    private static void takeStone(ServerPlayer player, int dug) {
        Inventory inventory = player.getInventory();
        int nuggets = dug;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Ore stacks are always cleared in full, whatever dug is.
            if (stack.is(LanteaItems.TRINIUM_ORE.get()) || stack.is(LanteaItems.STONE_TRINIUM_ORE.get())) inventory.setItem(i, ItemStack.EMPTY);
            else if (nuggets > 0 && stack.is(LanteaItems.TRINIUM_NUGGET.get())) {
                // For example, dug 10 with nugget stacks of 6 and 8 leaves 0 and 4.
                int taken = Math.min(nuggets, stack.getCount());
                stack.shrink(taken);
                nuggets -= taken;
            }
        }
        inventory.setChanged();
    }

    private static boolean empty(ServerLevel level, BlockPos at) {
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty() && level.getFluidState(at).isEmpty();
    }

    /** The horizontal part of {@code look}, normalised; straight south if it has none. */
    private static Vec3 flat(Vec3 look) {
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A look straight up or down has no horizontal part, so it falls back to +Z.
        return flat.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
    }

}
