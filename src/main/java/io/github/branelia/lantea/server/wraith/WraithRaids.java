package io.github.branelia.lantea.server.wraith;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionId;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.dart.DartRaid;
import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.dial.DialRoute;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.jumper.JumperInput;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.core.transit.Vector3;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.dematerializer.DartBeams;
import io.github.branelia.lantea.dematerializer.HeldPlayers;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.jumper.JumperCarry;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.athos.AthosCamp;
import io.github.branelia.lantea.server.connection.ConnectionManager;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.people.Peoples;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Wraith cullings: darts come through a gate one after another, hunt
 * around a camp, then fly home through a made-up address.
 */
@EventBusSubscriber(modid = "lantea")
public final class WraithRaids {

    /** Darts sent per raid. */
    public static final int DARTS = 3;

    /** Ticks between two darts. */
    static final int SPAWN_GAP = 50;

    /**
     * Passed as the hold of every connection the raid opens or dials.
     */
    static final long HELD = 2305843009213693951L;

    private static final double OUT_LEAD = 3.0;

    /** Keeps the chunks around the gate and the darts loaded. */
    private static final TicketType<ChunkPos> AFLIGHT = TicketType.create(
            "lantea_raider", Comparator.comparingLong(ChunkPos::toLong), 40);
    /**
     * Radius in chunks of each region ticket, around the gate's chunk, each flying dart's chunk
     * and each waiting dart's chunk.
     */
    private static final int AFLIGHT_REACH = 3;

    private static final double LOOK_AHEAD = 16.0;
    /** Spacing between height probes ahead, and how far to either side. */
    private static final double FEEL_STEP = 4.0;
    /**
     * Side probes sit at -6, -3, 0, 3 and 6 blocks, five in each row.
     */
    private static final double FEEL_SIDE = 6.0;

    /** How far out the ring of height probes around a dart reaches. */
    private static final double FEEL_AROUND = 12.0;

    /** How far a wedged dart with only leaves over it is lifted per step. */
    private static final double LIFT = 0.4;

    /** How far in front of the gate a raid without a camp aims. */
    private static final double BLIND_OUT = 48.0;

    /** How far in front of the horizon a dart's nose counts as striking it. */
    private static final double STRIKE_DEPTH = 0.6;

    /** Ticks a dart that went in through the gate is kept before it is discarded. */
    private static final int GONE_AFTER = 10;

    public static final double TOWN_REACH = 1024.0;

    /** Box around the camp in which quarries are looked for. */
    private static final double HUNT_RANGE = 72.0;
    /**
     * Half sizes of the box: 144 blocks across and 80 blocks high, centred on the camp.
     */
    private static final double HUNT_HEIGHT = 40.0;

    /**
     * A dart without a quarry looks for one every PICK_EVERY ticks, measured
     * from where it will be PICK_AHEAD ticks on.
     */
    private static final int PICK_EVERY = 5;
    /**
     * Multiplied by the dart's motion per tick, so this counts ticks, not blocks.
     */
    private static final double PICK_AHEAD = 20.0;

    /** How far above a quarry a roof is looked for. */
    private static final int COVER_SCAN = 48;

    /** Penalty on a quarry another dart already hunts. */
    private static final double SHARED = 40.0;

    /** Height of a dart's middle above its position. */
    private static final double MIDDLE_UP = 1.08;

    /**
     * At most one raid per gate: start refuses a second one.
     */
    private static final List<Raid> RAIDS = new ArrayList<>();
    /** Darts that joined before the saved raids were restored. */
    private static final List<WraithDart> EARLY = new ArrayList<>();

    /**
     * False until onServerStarted has restored the saved raids; darts joining before then are
     * parked in EARLY.
     */
    private static boolean restored;
    /**
     * The tick that saved arrival times are measured from.
     */
    private static long lastTick;

    /** How long a saved dart's chunk is kept loaded, waiting for it to rejoin. */
    private static final long WAIT_FOR = 1200L;

    /** Ticks in a row the gate may be broken before the raid flies away. */
    private static final int GONE_TICKS = 20;

    /** How long the gate may stand at rest without the raid's connection before it flies away. */
    private static final long SHUT_FOR = 400L;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How long a raid may take to get home once it turned. */
    static final long HOME_GIVEN_UP = 3600L;

    /** Longest a raid may run. */
    static final long LONGEST = 12000L;

    /** Distance from every player past which a flying-away dart is removed. */
    private static final double AWAY_UNSEEN = 128.0;

    /** Expected ticks for the gate to dial home. */
    private static final long DIAL_HOME_TICKS = 300L;
    /** Expected ticks between two darts going in. */
    private static final long COMING_IN_TICKS = 440L;

    /** Version written into a dart's saved raid. */
    private static final int DART_VERSION = 1;

    private WraithRaids() {
    }

    private static final class Raid {
        final ServerLevel level;
        final GateId gate;
        /**
         * Null while the raid holds no connection; tick opens another when it can.
         */
        @Nullable ConnectionId connection;
        final GateFrame frame;
        final Vec3 camp;
        final Map<WraithDart, DartRaid> darts = new HashMap<>();
        /** Darts being lifted over leaves. */
        final Set<WraithDart> lifting = new HashSet<>();
        final Map<WraithDart, LivingEntity> quarries = new HashMap<>();
        /** Last depth of each dart in front of the gate, to see it cross the horizon. */
        final Map<WraithDart, Double> depths = new HashMap<>();
        /** Darts that flew in, with ticks left before they are discarded. */
        final Map<WraithDart, Integer> goingIn = new HashMap<>();
        /** The homeward dart whose turn it is to go in. */
        @Nullable WraithDart comingIn;
        /**
         * Counts darts that came through, including those stopped by a shield.
         */
        int sent;
        /**
         * Earliest tick the next dart may come through; darts are SPAWN_GAP ticks apart.
         */
        long nextOut;
        boolean returning;
        long turnedHome;
        /** The made-up address dialed to go home. */
        @Nullable GateAddress home;
        /**
         * Set to the load tick on restore, so a restored raid's LONGEST starts again.
         */
        final long started;
        /** When the first dart is expected at the camp. */
        long arrives;
        /** Seconds the countdown last showed; it never goes up. */
        int shown = Integer.MAX_VALUE;
        boolean arrived;
        /** Whether players are shown the countdown. */
        boolean countdown = true;
        /** Ticks in a row the gate has been broken. */
        int gateGone;
        /** Since when the gate has rested without the raid's connection, or -1. */
        long shutSince = -1;
        /** Every connection the raid has held. */
        final Set<ConnectionId> own = new HashSet<>();
        /** Some dart has taken someone. */
        boolean tookAny;
        /** Someone around the camp can still be taken. */
        boolean someoneLeft = true;
        /** The raid gave up and its darts are flying away. */
        boolean away;
        /** Saved darts not back yet, with the chunk they were in. */
        final Map<UUID, Waiting> waiting = new HashMap<>();

        Raid(ServerLevel level, GateId gate, @Nullable ConnectionId connection,
             GateFrame frame, Vec3 camp, long now) {
            this.level = level;
            this.gate = gate;
            this.connection = connection;
            this.frame = frame;
            this.camp = camp;
            this.nextOut = now;
            this.started = now;
            Vector3 middle = frame.toWorld(new Vector3(0, 0, 0));
            // Arrival is estimated from the horizontal distance between the gate's middle and the
            // camp.
            this.arrives = now + leadTicks(Math.hypot(camp.x - middle.x(), camp.z - middle.z()));
        }
    }

    /** A saved dart's chunk and until when it is kept loaded. */
    private record Waiting(ChunkPos at, long until) {
    }

    /**
     * Ticks from the start of a raid until its first dart reaches a camp
     * this far from the gate: dial, establish, kawoosh and flight.
     */
    static long leadTicks(double distance) {
        // Sum of the dial from beyond, establishing, the kawoosh and the flight to the camp, all
        // in ticks.
        return ConnectionManager.beyondDialTicks()
                + LanteaConfig.connectionPolicy().establishTicks()
                + LanteaConfig.kawooshProfile().durationTicks()
                + (long) DartRaid.ticksToCamp(distance);
    }

    static long leadTicks(Vec3 gate, @Nullable Vec3 camp) {
        // A raid without a camp is timed as if the camp were BLIND_OUT blocks away.
        return leadTicks(camp == null ? BLIND_OUT : Math.hypot(camp.x - gate.x, camp.z - gate.z));
    }

    /** The countdown line shown to players. */
    static Component coming(int seconds) {
        // Minutes and two-digit seconds: 125 seconds shows as 2:05.
        return Component.translatable("lantea.wraith.coming",
                String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * Starts a raid on a gate, with a countdown.
     *
     * @return why it could not start, or empty if it did.
     */
    public static Optional<String> start(ServerLevel level, GateId gate, @Nullable Vec3 camp) {
        return start(level, gate, camp, true);
    }

    /**
     * @param countdown whether players are shown a countdown.
     */
    public static Optional<String> start(ServerLevel level, GateId gate, @Nullable Vec3 camp,
                                         boolean countdown) {
        return start(level, gate, camp, countdown, Integer.MAX_VALUE);
    }

    /**
     * @param shown the highest number of seconds the countdown may show.
     */
    static Optional<String> start(ServerLevel level, GateId gate, @Nullable Vec3 camp,
                                  boolean countdown, int shown) {
        MinecraftServer server = level.getServer();
        Optional<LanteaServerServices> services = LanteaServerServices.get(server);
        if (services.isEmpty()) return Optional.of("the gates are not running");
        Optional<GateController> controller = services.get().controller(gate);
        // The raid needs a loaded horizon on this very level; its frame is copied into the raid.
        if (controller.isEmpty() || !(controller.get().host() instanceof HorizonSite site)
                || site.horizonLevel() != level) {
            return Optional.of("the gate is not loaded");
        }
        if (RAIDS.stream().anyMatch(raid -> raid.gate.equals(gate))) {
            return Optional.of("the gate is raided already");
        }
        long now = server.getTickCount();
        // The connection is opened before the raid is made, so a busy gate leaves nothing behind.
        Optional<ConnectionId> connection = services.get().connections()
                .openFromBeyond(gate, HELD, now);
        if (connection.isEmpty()) return Optional.of("the gate is busy or incomplete");
        Vec3 target = camp != null ? camp : blindCamp(level, site.horizonFrame());
        Raid raid = new Raid(level, gate, connection.get(), site.horizonFrame(), target, now);
        raid.countdown = countdown;
        // Caps the countdown; it may show this many seconds at most and then only count down.
        raid.shown = shown;
        RAIDS.add(raid);
        return Optional.empty();
    }

    /** The centre of the town of this level's people, if there is one. */
    public static Optional<Vec3> town(ServerLevel level) {
        Optional<Town> town = Peoples.of(level.dimension())
                .flatMap(folk -> folk.town(level));
        if (town.isEmpty() && level.dimension().equals(AthosCamp.ATHOS)) {
            // The town may not be loaded yet: load its chunk and look again.
            level.getChunk(SectionPos.blockToSectionCoord(600),
                    SectionPos.blockToSectionCoord(8));
            town = Peoples.of(level.dimension()).flatMap(folk -> folk.town(level));
        }
        return town.map(Town::centre).map(Vec3::atBottomCenterOf);
    }

    /** A raid is running on this gate. */
    public static boolean raiding(GateId gate) {
        return RAIDS.stream().anyMatch(raid -> raid.gate.equals(gate));
    }

    /** The darts of the raids on this gate. */
    public static List<WraithDart> darts(GateId gate) {
        return RAIDS.stream().filter(raid -> raid.gate.equals(gate))
                .<WraithDart>mapMulti((raid, out) -> raid.darts.keySet().forEach(out))
                .toList();
    }

    /** Ends every raid on this gate at once. */
    public static void stop(MinecraftServer server, GateId gate) {
        Optional<LanteaServerServices> services = LanteaServerServices.get(server);
        // Iterates over a copy because end removes the raid from RAIDS.
        for (Raid raid : new ArrayList<>(RAIDS)) {
            if (raid.gate.equals(gate)) {
                end(services.orElse(null), raid, server.getTickCount());
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // Saving measures the time left to arrival from this tick.
        lastTick = now;
        if (RAIDS.isEmpty()) return;
        Optional<LanteaServerServices> services = LanteaServerServices.get(server);
        // A copy, since end removes from RAIDS. When the services are gone every raid is ended.
        for (Raid raid : new ArrayList<>(RAIDS)) {
            if (services.isEmpty() || !tick(services.get(), raid, now)) {
                end(services.orElse(null), raid, now);
            }
        }
        // Marked dirty every tick a raid runs, so any save writes the current raids.
        Cullings.of(server).setDirty();
    }

    /** Restores the saved raids, then lets the darts that already joined rejoin them. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // Cleared first, so raids of an earlier server in the same process are not carried over.
        RAIDS.clear();
        long now = server.getTickCount();
        lastTick = now;
        for (CompoundTag saved : Cullings.of(server).raids) {
            restore(server, saved, now);
        }
        // Set before the parked darts rejoin, so darts joining while they do go straight to
        // rejoin.
        restored = true;
        // Copied and cleared before rejoining, so EARLY is empty afterwards whatever rejoin does.
        List<WraithDart> loaded = new ArrayList<>(EARLY);
        EARLY.clear();
        loaded.forEach(WraithRaids::rejoin);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RAIDS.clear();
        EARLY.clear();
        // The next server start restores again and parks early darts again.
        restored = false;
    }

    /** A loaded dart rejoins its raid, or waits until the raids are restored. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof WraithDart dart)) return;
        if (event.getLevel().isClientSide()) return;
        if (!restored) {
            EARLY.add(dart);
            return;
        }
        rejoin(dart);
    }

    private static void rejoin(WraithDart dart) {
        CompoundTag saved = dart.takeCulling();
        // A dart without a saved raid tag, without a gate, or whose raid is not running stays out
        // of any raid.
        if (saved == null) return;
        if (dart.isRemoved()) return;
        if (!saved.hasUUID("Gate")) return;
        GateId gate = new GateId(saved.getUUID("Gate"));
        Raid raid = RAIDS.stream()
                .filter(r -> r.gate.equals(gate) && r.level == dart.level())
                .findFirst().orElse(null);
        if (raid == null) return;
        if (raid.darts.containsKey(dart)) return;
        // Once the dart is back, its chunk is no longer kept loaded for it.
        raid.waiting.remove(dart.getUUID());
        DartRaid.Leg leg;
        try {
            leg = DartRaid.Leg.valueOf(saved.getString("Leg"));
        } catch (IllegalArgumentException e) {
            // A leg name that is not known resumes the dart as homeward.
            leg = DartRaid.Leg.HOME;
        }
        // The pilot is rebuilt from the dart's saved order and the raid's frame and camp.
        DartRaid pilot = pilot(raid, saved.getInt("Order"));
        pilot.resume(leg, saved.getInt("Passes"));
        enlist(raid, dart, pilot);
        dart.raidDamage(saved.getFloat("Damage"));
        raid.darts.put(dart, pilot);
    }

    private static void restore(MinecraftServer server, CompoundTag saved, long now) {
        ResourceLocation id = ResourceLocation.tryParse(saved.getString("World"));
        ServerLevel level = id == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null || !saved.hasUUID("Gate")) return;
        GateFrame frame = new GateFrame(
                new Vector3(saved.getDouble("FrameX"), saved.getDouble("FrameY"),
                        saved.getDouble("FrameZ")),
                saved.getInt("NormalX"), saved.getInt("NormalZ"));
        Vec3 camp = new Vec3(saved.getDouble("CampX"), saved.getDouble("CampY"),
                saved.getDouble("CampZ"));
        // Restored without a connection; tick reopens one while darts are still to be sent.
        Raid raid = new Raid(level, new GateId(saved.getUUID("Gate")), null, frame, camp, now);
        raid.sent = saved.getInt("Sent");
        raid.returning = saved.getBoolean("Returning");
        raid.turnedHome = now;
        raid.away = saved.getBoolean("Away");
        raid.arrived = saved.getBoolean("Arrived");
        raid.countdown = saved.getBoolean("Countdown");
        raid.shown = saved.contains("Shown") ? saved.getInt("Shown") : Integer.MAX_VALUE;
        // Negative saved values count as arrival now.
        raid.arrives = now + Math.max(0, saved.getLong("ArrivesIn"));
        for (var t : saved.getList("Darts", Tag.TAG_COMPOUND)) {
            CompoundTag dart = (CompoundTag) t;
            if (dart.hasUUID("Id")) {
                // Each saved dart is waited for WAIT_FOR (1200) ticks, with its chunk kept loaded.
                raid.waiting.put(dart.getUUID("Id"),
                        new Waiting(new ChunkPos(dart.getInt("ChunkX"), dart.getInt("ChunkZ")),
                                now + WAIT_FOR));
            }
        }
        RAIDS.add(raid);
    }

    private static CompoundTag save(Raid raid) {
        CompoundTag tag = new CompoundTag();
        tag.putString("World", raid.level.dimension().location().toString());
        tag.putUUID("Gate", raid.gate.value());
        tag.putDouble("FrameX", raid.frame.origin().x());
        tag.putDouble("FrameY", raid.frame.origin().y());
        tag.putDouble("FrameZ", raid.frame.origin().z());
        tag.putInt("NormalX", raid.frame.normalX());
        tag.putInt("NormalZ", raid.frame.normalZ());
        tag.putDouble("CampX", raid.camp.x);
        tag.putDouble("CampY", raid.camp.y);
        tag.putDouble("CampZ", raid.camp.z);
        tag.putInt("Sent", raid.sent);
        tag.putBoolean("Returning", raid.returning);
        tag.putBoolean("Away", raid.away);
        tag.putBoolean("Arrived", raid.arrived);
        tag.putBoolean("Countdown", raid.countdown);
        tag.putInt("Shown", raid.shown);
        // Stored as ticks left rather than as a tick, because the server's tick count starts again
        // from zero on every run; restore adds it back onto the new run's tick.
        tag.putLong("ArrivesIn", Math.max(0, raid.arrives - lastTick));
        ListTag darts = new ListTag();
        for (WraithDart dart : raid.darts.keySet()) {
            // Live darts are saved with the chunk they are in now.
            if (!dart.isRemoved()) darts.add(savedDart(dart.getUUID(), dart.chunkPosition()));
        }
        // Darts still not back are saved again, so a second save before they rejoin does not lose
        // them.
        for (Map.Entry<UUID, Waiting> waiting : raid.waiting.entrySet()) {
            darts.add(savedDart(waiting.getKey(), waiting.getValue().at()));
        }
        tag.put("Darts", darts);
        return tag;
    }

    private static CompoundTag savedDart(UUID id, ChunkPos at) {
        CompoundTag dart = new CompoundTag();
        dart.putUUID("Id", id);
        dart.putInt("ChunkX", at.x);
        dart.putInt("ChunkZ", at.z);
        return dart;
    }

    /** The running raids, saved with the overworld. */
    private static final class Cullings extends SavedData {
        private static final String NAME = "lantea_wraith_cullings";
        private static final int VERSION = 1;

        /**
         * The raw raid tags as read; onServerStarted turns them into raids. Saving writes the live
         * RAIDS instead.
         */
        final List<CompoundTag> raids = new ArrayList<>();

        static Cullings of(MinecraftServer server) {
            // Stored in the overworld's data storage whatever level each raid is on.
            return server.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Cullings::new, Cullings::read), NAME);
        }

        private static Cullings read(CompoundTag tag, HolderLookup.Provider registries) {
            Cullings cullings = new Cullings();
            for (var saved : tag.getList("Raids", Tag.TAG_COMPOUND)) {
                cullings.raids.add((CompoundTag) saved);
            }
            return cullings;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("Version", VERSION);
            ListTag list = new ListTag();
            for (Raid raid : RAIDS) list.add(WraithRaids.save(raid));
            tag.put("Raids", list);
            return tag;
        }
    }

    /** False once the raid is done and the gate is to be let go. */
    private static boolean tick(LanteaServerServices services, Raid raid, long now) {
        // The raid's connection counts as held only while the connection manager still lists it.
        boolean held = raid.connection != null
                && services.connections().all().stream()
                .anyMatch(connection -> connection.id().equals(raid.connection));
        Optional<GateController> controller = services.controller(raid.gate);
        warn(raid, now);

        // Keep the chunks of saved darts loaded until they rejoin or the wait runs out.
        for (var waiting : new ArrayList<>(raid.waiting.entrySet())) {
            // A saved dart that has not rejoined within WAIT_FOR ticks is dropped, and its chunk
            // is no longer kept.
            if (now > waiting.getValue().until()) {
                raid.waiting.remove(waiting.getKey());
            } else {
                // Region tickets of AFLIGHT lapse 40 ticks after they are last added, so they are
                // added again every tick for as long as the chunk is needed.
                raid.level.getChunkSource().addRegionTicket(AFLIGHT,
                        waiting.getValue().at(), AFLIGHT_REACH, waiting.getValue().at());
            }
        }

        // The gate's chunk is kept loaded for as long as the raid runs.
        BlockPos gateAt = BlockPos.containing(
                raid.frame.origin().x(), raid.frame.origin().y(), raid.frame.origin().z());
        ChunkPos gateChunk = new ChunkPos(gateAt);
        raid.level.getChunkSource().addRegionTicket(AFLIGHT, gateChunk, AFLIGHT_REACH, gateChunk);

        // A raid that is flying away skips the time limits and the gate checks; awayTick alone
        // decides when it ends.
        if (raid.away) return awayTick(raid);

        // LONGEST is 12000 ticks, 10 minutes at 20 ticks a second, counted from started. After a
        // restore that is the load tick.
        if (now - raid.started > LONGEST) {
            LOGGER.info("A Wraith raid on gate {} could not finish; it is cut short", raid.gate);
            flyAway(services, raid, now);
            return true;
        }
        // HOME_GIVEN_UP is 3600 ticks, 3 minutes. turnedHome is reset to the load tick on restore,
        // so the wait starts again after a load.
        if (raid.returning && now - raid.turnedHome > HOME_GIVEN_UP) {
            LOGGER.info("A Wraith raid on gate {} could not finish; it is cut short", raid.gate);
            flyAway(services, raid, now);
            return true;
        }

        // Only a loaded gate can be seen to be broken.
        boolean broken = raid.level.isLoaded(gateAt)
                && (controller.isEmpty() || !controller.get().host().structureAssembled());
        // Any tick with the gate whole starts the count again; GONE_TICKS (20) broken ticks in a
        // row end the raid.
        raid.gateGone = broken ? raid.gateGone + 1 : 0;

        // Open the gate again for the darts still to come.
        if (raid.connection == null && !raid.returning && raid.sent < DARTS
                && controller.isPresent() && controller.get().state() == GateState.IDLE) {
            services.connections().openFromBeyond(raid.gate, HELD, now)
                    .ifPresent(id -> raid.connection = id);
            held = raid.connection != null;
        }
        // Every connection the raid has held is kept, so its later phases are not taken for
        // someone else's use.
        if (raid.connection != null) raid.own.add(raid.connection);

        // Fly away when the gate is broken, used by someone else, or kept
        // shut while the raid still needs it.
        boolean wants = raid.returning || raid.sent < DARTS;
        boolean someoneElse = wants && controller.isPresent()
                && someoneElses(services, raid, controller.get());
        // The gate counts as shut only while the raid still wants it and holds no live connection.
        // SHUT_FOR is 400 ticks, 20 seconds at 20 ticks a second.
        boolean shut = wants && (raid.connection == null || !held)
                && controller.isPresent() && atRest(controller.get().phase());
        if (!shut) raid.shutSince = -1;
        else if (raid.shutSince < 0) raid.shutSince = now;
        if (raid.gateGone >= GONE_TICKS || someoneElse
                || (raid.shutSince >= 0 && now - raid.shutSince >= SHUT_FOR)) {
            flyAway(services, raid, now);
            return true;
        }

        if (!raid.returning) {
            // The id of a connection that no longer exists is dropped, so the gate can be opened
            // again.
            if (!held && raid.connection != null) {
                raid.connection = null;
            }
            // The next dart comes through once our connection stands and the vortex is over.
            if (controller.isPresent()
                    && controller.get().phase() instanceof GatePhase.Connected connected
                    && connected.connection().equals(raid.connection)
                    && raid.sent < DARTS && now >= raid.nextOut
                    && controller.get().host() instanceof HorizonSite site
                    && !site.vortexActive(now)) {
                // Counted before sendOut, so the dart's pilot order is sent - 1, starting at 0.
                raid.sent++;
                raid.nextOut = now + SPAWN_GAP;
                // A shielded gate still counts the dart as sent.
                if (!services.transit().shieldUp(raid.gate)) sendOut(raid);
            }
            // All sent: turn home once any dart is homeward.
            if (raid.sent >= DARTS) {
                // Ending here returns false, and onServerTick then ends the raid and lets the gate
                // go.
                if (raid.darts.isEmpty() && raid.waiting.isEmpty()) return false;
                if (raid.darts.values().stream().anyMatch(DartRaid::homeward)) {
                    turnHome(services, raid, controller, now);
                }
            }
        } else {
            goHome(services, raid, controller, held, now);
        }

        // The way home is open once our outgoing connection stands and the vortex is over.
        boolean wayHome = raid.returning && raid.connection != null
                && controller.isPresent()
                && controller.get().phase() instanceof GatePhase.Connected connected
                && connected.role() == ConnectionRole.OUTGOING
                && connected.connection().equals(raid.connection)
                && controller.get().host() instanceof HorizonSite site
                && !site.vortexActive(now);
        // With the shield up, a dart on its final leg that reaches the horizon is destroyed.
        boolean closed = services.transit().shieldUp(raid.gate);
        // A dart that went in lives GONE_AFTER (10) more ticks and is then discarded. One removed
        // meanwhile is dropped at once.
        for (var going : new ArrayList<>(raid.goingIn.entrySet())) {
            if (going.getValue() > 0 && !going.getKey().isRemoved()) {
                going.setValue(going.getValue() - 1);
            } else {
                raid.goingIn.remove(going.getKey());
                going.getKey().discard();
            }
        }
        // Taken before the releases are estimated and the darts steered, so both use the same
        // dart.
        WraithDart next = comingIn(raid);
        // Once a second, spread over the raids by gate.
        if ((now + raid.gate.hashCode()) % 20 == 0) {
            expectReleases(raid, now, wayHome, next);
        }
        if ((now + raid.gate.hashCode()) % 20 == 0) {
            raid.someoneLeft = someoneLeft(raid);
        }
        for (WraithDart dart : raid.darts.keySet()) {
            if (!raid.tookAny && !dart.isRemoved() && DartBeams.held(dart) > 0) {
                raid.tookAny = true;
            }
        }
        // Until anyone has been taken, the darts are told to take one.
        boolean takeOne = !raid.tookAny && raid.someoneLeft;
        for (var entry : new ArrayList<>(raid.darts.entrySet())) {
            WraithDart dart = entry.getKey();
            DartRaid pilot = entry.getValue();
            pilot.takeOne(takeOne);
            // Only the dart whose turn it is is told the gate is open, so darts go in one at a
            // time.
            pilot.gateOpen(wayHome && dart == next);
            if (dart.isRemoved() || !dart.raiding()) {
                forget(raid, dart);
                continue;
            }
            // A homeward dart crossing the open way home takes its held people home, leaves the
            // raid and is kept GONE_AFTER ticks before it is discarded.
            if (wayHome && pilot.homeward() && wentIn(raid, dart)) {
                DartBeams.carryHome(dart);
                forget(raid, dart);
                dart.takeIn();
                raid.goingIn.put(dart, GONE_AFTER);
                continue;
            }
            // A dart diving into a shielded gate is destroyed.
            if (closed && pilot.leg() == DartRaid.Leg.FINAL && strikes(raid, dart)) {
                raid.level.sendParticles(ParticleTypes.LARGE_SMOKE, dart.getX(),
                        dart.getY() + MIDDLE_UP, dart.getZ(), 24, 1.5, 0.6, 1.5, 0.03);
                dart.discard();
                continue;
            }
            raid.level.getChunkSource().addRegionTicket(AFLIGHT, dart.chunkPosition(),
                    AFLIGHT_REACH, dart.chunkPosition());
        }
        // The raid lives while any dart is still to be sent, flying, going in, or waiting to
        // rejoin.
        return raid.sent < DARTS || !raid.darts.isEmpty() || !raid.goingIn.isEmpty()
                || !raid.waiting.isEmpty();
    }

    /**
     * Whether the gate is in use by someone other than the raid: encoding
     * or manual dialing always is, a dial is unless it is the raid's own
     * way home, a connection is unless it is ours or one from or to beyond.
     */
    private static boolean someoneElses(LanteaServerServices services, Raid raid,
                                        GateController gate) {
        GatePhase phase = gate.phase();
        // Encoding and manual dialing always belong to someone else. A dial counts as the raid's
        // only when it goes to the raid's made-up home address.
        if (phase instanceof GatePhase.Encoding || phase instanceof GatePhase.Manual) {
            return true;
        }
        if (phase instanceof GatePhase.Dialing dialing) {
            return !ownDial(raid, dialing.plan());
        }
        if (phase instanceof GatePhase.Locking locking) return !ownDial(raid, locking.plan());
        if (phase instanceof GatePhase.Establishing e) return !ownDial(raid, e.plan());
        if (phase instanceof GatePhase.Incoming i) return !own(services, raid, i.connection());
        if (phase instanceof GatePhase.Connected c) return !own(services, raid, c.connection());
        if (phase instanceof GatePhase.Closing c) return !own(services, raid, c.connection());
        return false;
    }

    private static boolean ownDial(Raid raid, DialPlan plan) {
        // Only a returning raid owns a dial.
        return raid.returning && raid.home != null && raid.home.equals(plan.address());
    }

    /** A connection the raid held, or any open one from or to beyond. */
    private static boolean own(LanteaServerServices services, Raid raid, ConnectionId connection) {
        // Any open connection from or to beyond also counts as the raid's own.
        return raid.own.contains(connection)
                || services.connections().all().stream().anyMatch(c -> c.id().equals(connection)
                && (c.isFromBeyond() || c.isToBeyond()));
    }

    /** The gate is idle, resetting or faulted. */
    private static boolean atRest(GatePhase phase) {
        return phase instanceof GatePhase.Idle
                || phase instanceof GatePhase.Resetting
                || phase instanceof GatePhase.Fault;
    }

    /** Anyone around the camp left to take. */
    private static boolean someoneLeft(Raid raid) {
        // The box is HUNT_RANGE wide around the camp; quarry applies the hunt reach on top of it.
        AABB around = new AABB(raid.camp, raid.camp).inflate(HUNT_RANGE, HUNT_HEIGHT, HUNT_RANGE);
        return !raid.level.getEntitiesOfClass(LivingEntity.class, around,
                e -> quarry(raid, e)).isEmpty();
    }

    /** Gives the raid up: the connection closes and every dart flies away. */
    private static void flyAway(LanteaServerServices services, Raid raid, long now) {
        // Once away is set the raid never turns back; tick hands every later tick to awayTick.
        raid.away = true;
        if (raid.connection != null) {
            services.connections().closeFromBeyond(raid.connection, CloseReason.REQUESTED, now);
            raid.connection = null;
        }
        // Saved darts not yet back are no longer waited for, and their chunks are let go.
        raid.waiting.clear();
        raid.comingIn = null;
        // Darts already going in are discarded at once.
        raid.goingIn.keySet().forEach(Entity::discard);
        raid.goingIn.clear();
        raid.darts.values().forEach(DartRaid::flyAway);
    }

    /**
     * Darts flying away are removed, with what they hold, once no player is
     * near enough to see them.
     */
    private static boolean awayTick(Raid raid) {
        for (var entry : new ArrayList<>(raid.darts.entrySet())) {
            WraithDart dart = entry.getKey();
            // Darts that rejoin after the raid turned away are sent away too.
            if (!entry.getValue().away()) entry.getValue().flyAway();
            if (dart.isRemoved() || !dart.raiding()) {
                forget(raid, dart);
                continue;
            }
            double seen = seenFrom(raid.level, dart);
            // seenFrom returns Double.MAX_VALUE when no visible player is within AWAY_UNSEEN, so
            // such a dart is removed here.
            if (seen > AWAY_UNSEEN) {
                DartBeams.carryHome(dart);
                forget(raid, dart);
                dart.raid(null);
                dart.remove(Entity.RemovalReason.DISCARDED);
            } else {
                raid.level.getChunkSource().addRegionTicket(AFLIGHT,
                        dart.chunkPosition(), AFLIGHT_REACH, dart.chunkPosition());
                // Held players learn how long until the dart is out of sight.
                if (raid.level.getGameTime() % 20 == 0) {
                    // Speed is floored at 1 block a tick. Example: seen at 64 blocks, moving 2 a
                    // tick, held players are told 32 + 600 = 632 ticks.
                    double speed = Math.max(1, dart.getDeltaMovement().length());
                    for (UUID player : DartBeams.heldPlayers(dart)) {
                        HeldPlayers.expect(raid.level.getServer(), player,
                                (long) Math.ceil((AWAY_UNSEEN - seen) / speed) + 600);
                    }
                }
            }
        }
        // False once every dart is gone, which ends the raid.
        return !raid.darts.isEmpty();
    }

    /** Distance to the nearest visible player, or Double.MAX_VALUE if none is in range. */
    private static double seenFrom(ServerLevel level, WraithDart dart) {
        net.minecraft.world.entity.player.Player player = level.getNearestPlayer(
                dart.getX(), dart.getY(), dart.getZ(), AWAY_UNSEEN,
                p -> !p.isSpectator() && !HeldPlayers.hidden(p));
        return player == null ? Double.MAX_VALUE : player.distanceTo(dart);
    }

    /**
     * Tells each held player how long until their dart should be through
     * the gate home: the darts go in one after another, the next one first,
     * then by time left.
     */
    private static void expectReleases(Raid raid, long now, boolean wayHome,
                                       @Nullable WraithDart next) {
        List<Map.Entry<WraithDart, Double>> home = new ArrayList<>();
        double firstHomeward = Double.MAX_VALUE;
        for (var entry : raid.darts.entrySet()) {
            WraithDart dart = entry.getKey();
            DartRaid pilot = entry.getValue();
            if (dart.isRemoved() || pilot.away()) continue;
            // Ticks until the first dart turns homeward, used while the raid has not turned yet.
            firstHomeward = Math.min(firstHomeward,
                    pilot.ticksToHomeward(dart.getX(), dart.getZ()));
            home.add(Map.entry(dart, pilot.ticksLeftHome(dart.getX(), dart.getZ())));
        }
        if (home.isEmpty()) return;
        // When the gate home is expected to open.
        long gateAt = wayHome ? now
                : raid.returning ? Math.max(now, raid.turnedHome + DIAL_HOME_TICKS)
                : now + (long) Math.ceil(firstHomeward) + DIAL_HOME_TICKS;
        // The next dart sorts first because false sorts before true, then the rest by ticks left.
        // Each later dart is expected at least COMING_IN_TICKS after the one before it.
        home.sort(Comparator.comparing((Map.Entry<WraithDart, Double> entry) -> entry.getKey() != next)
                .thenComparing(Map.Entry.<WraithDart, Double>comparingByValue()));
        // Example: returning, turned home 100 ticks ago, gate not open, so gateAt is now + 200. A
        // dart 50 ticks out is expected at max(now + 50, now + 640) = now + 640, and is told 1240
        // with the 600 margin. A second dart 100 ticks out is expected at max(now + 100, now +
        // 1080).
        long letIn = gateAt;
        for (var entry : home) {
            long in = now + (long) Math.ceil(entry.getValue());
            // Only the next dart with the way open may go in at once; every other dart waits for
            // the one before it.
            if (!wayHome || entry.getKey() != next) {
                in = Math.max(in, letIn + COMING_IN_TICKS);
            }
            letIn = in;
            for (UUID player : DartBeams.heldPlayers(entry.getKey())) {
                // Every expectation carries a margin of 600 ticks.
                HeldPlayers.expect(raid.level.getServer(), player, in - now + 600);
            }
        }
    }

    /** Drops a dart from the raid. */
    private static void forget(Raid raid, WraithDart dart) {
        // goingIn is left alone; those darts are discarded on their own count.
        raid.darts.remove(dart);
        raid.depths.remove(dart);
        raid.quarries.remove(dart);
        raid.lifting.remove(dart);
        if (raid.comingIn == dart) raid.comingIn = null;
    }

    /**
     * The homeward dart whose turn it is to go in: kept while it stays
     * homeward, otherwise the homeward one nearest the gate.
     */
    @Nullable
    private static WraithDart comingIn(Raid raid) {
        WraithDart dart = raid.comingIn;
        DartRaid pilot = dart == null ? null : raid.darts.get(dart);
        // The chosen dart keeps its turn while it stays homeward and present, even when another
        // comes nearer.
        if (pilot != null && pilot.homeward() && !dart.isRemoved()) return dart;
        Vector3 middle = raid.frame.toWorld(new Vector3(0, 0, 0));
        raid.comingIn = raid.darts.entrySet().stream()
                .filter(entry -> entry.getValue().homeward() && !entry.getKey().isRemoved())
                .min(Comparator.comparingDouble(entry ->
                        entry.getKey().distanceToSqr(middle.x(), middle.y(), middle.z())))
                .map(Map.Entry::getKey).orElse(null);
        return raid.comingIn;
    }

    private static void turnHome(LanteaServerServices services, Raid raid,
                                 Optional<GateController> controller, long now) {
        // The connection from beyond is closed, since the way home must be dialed out.
        if (raid.connection != null) {
            services.connections().closeFromBeyond(raid.connection, CloseReason.REQUESTED, now);
        }
        raid.connection = null;
        raid.returning = true;
        raid.turnedHome = now;
        // Power is carried from turning home until end releases it.
        services.power().carry(raid.gate);
        // The darts go home through an address that leads nowhere.
        controller.ifPresent(gate -> raid.home = madeUp(
                services, raid.gate, gate.host().kind().glyphSet(),
                raid.level.getRandom().nextLong()));
    }

    private static void goHome(LanteaServerServices services, Raid raid,
                               Optional<GateController> controller, boolean held, long now) {
        services.power().carry(raid.gate);
        // A vanished connection is forgotten, so the next step can adopt or dial another.
        if (raid.connection != null && !held) raid.connection = null;
        if (raid.connection != null || controller.isEmpty()) return;
        // Take over an outgoing connection to beyond, or dial home again.
        Optional<GateConnection> back = services.connections().involving(raid.gate)
                .filter(GateConnection::isToBeyond);
        if (back.isPresent()) {
            raid.connection = back.get().id();
        } else if (controller.get().state() == io.github.branelia.lantea.core.state.GateState.IDLE) {
            // Drawn here when turnHome had no controller to draw it.
            if (raid.home == null) {
                raid.home = madeUp(services, raid.gate, controller.get().host().kind().glyphSet(),
                        raid.level.getRandom().nextLong());
            }
            // Dialed only while the gate is idle; otherwise the next tick tries again.
            services.connections().dialBeyond(raid.gate, raid.home, HELD, now);
        }
    }

    /**
     * An address of six distinct glyphs other than the point of origin,
     * drawn again while it belongs to a gate or routes anywhere; after 64
     * draws the last one is kept.
     */
    static GateAddress madeUp(LanteaServerServices services, GateId gate, GlyphSet glyphs, long seed) {
        Random random = new Random(seed);
        GateAddress address = null;
        for (int attempt = 0; attempt < 64; attempt++) {
            // The pool is rebuilt for every draw because drawing removes from it. The glyph set
            // needs at least six symbols besides the point of origin, or nextInt(0) throws.
            List<Integer> pool = new ArrayList<>();
            for (int symbol = 0; symbol < glyphs.size(); symbol++) {
                if (!glyphs.isPointOfOrigin(symbol)) pool.add(symbol);
            }
            List<Integer> symbols = new ArrayList<>(GateAddress.IN_GALAXY);
            for (int i = 0; i < GateAddress.IN_GALAXY; i++) symbols.add(pool.remove(random.nextInt(pool.size())));
            address = new GateAddress(glyphs, symbols);
            // Kept only when no gate has it and it routes nowhere.
            if (services.registry().byAddress(address).isEmpty()
                    && services.dialing().route(gate, address) instanceof DialRoute.Nowhere) {
                return address;
            }
        }
        // After 64 failed draws the last address is returned, even though a gate may have it or it
        // may route somewhere.
        return address;
    }

    /**
     * Whether everything just above each part of the dart is either
     * passable or something a jumper breaks through.
     */
    private static boolean onlyLeavesOver(ServerLevel level, WraithDart dart) {
        List<AABB> boxes = new ArrayList<>();
        boxes.add(dart.getBoundingBox());
        for (PartEntity<?> part : dart.getParts()) boxes.add(part.getBoundingBox());
        for (AABB box : boxes) {
            // Each box, the dart's and its parts', is checked where it would be after one LIFT.
            AABB up = box.move(0, LIFT, 0);
            for (BlockPos pos : BlockPos.betweenClosed(
                    Mth.floor(up.minX), Mth.floor(up.minY), Mth.floor(up.minZ),
                    Mth.floor(up.maxX), Mth.floor(up.maxY), Mth.floor(up.maxZ))) {
                BlockState state = level.getBlockState(pos);
                // Blocks with no collision shape pass as well as blocks a jumper breaks through.
                if (!PuddleJumper.breaksThrough(state)
                        && !state.getCollisionShape(level, pos).isEmpty()) return false;
            }
        }
        return true;
    }

    /** The dart's nose is at the horizon, within a block of its outline. */
    private static boolean strikes(Raid raid, WraithDart dart) {
        // The tip is 5.525 blocks ahead along the yaw, at the dart's middle height; forward is
        // (-sin yaw, cos yaw).
        double yaw = Math.toRadians(dart.getYRot());
        double ahead = 5.525;
        Vector3 tip = new Vector3(dart.getX() - Math.sin(yaw) * ahead,
                dart.getY() + MIDDLE_UP, dart.getZ() + Math.cos(yaw) * ahead);
        Vector3 local = raid.frame.toLocal(tip);
        HorizonShape shape = HorizonShape.MILKY_WAY;
        // The tip counts when it is from STRIKE_DEPTH in front of the horizon to 11.05 behind it,
        // and within one block of the horizon's outline.
        return local.z() <= STRIKE_DEPTH && local.z() > -11.05
                && Math.abs(local.x()) <= shape.halfWidth() + 1.0
                && Math.abs(local.y() - shape.centreUp()) <= shape.halfHeight() + 1.0;
    }

    /**
     * A camp for a raid without one: BLIND_OUT blocks in front of the gate,
     * on the ground if that chunk is loaded.
     */
    public static Vec3 blindCamp(ServerLevel level, GateFrame frame) {
        Vector3 at = frame.toWorld(new Vector3(0, 0, BLIND_OUT));
        int x = Mth.floor(at.x());
        int z = Mth.floor(at.z());
        // The ground height is used only when that chunk is already loaded, so no chunk is loaded
        // for it; otherwise the gate's height is kept.
        double y = level.hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) : at.y();
        return new Vec3(at.x(), y, at.z());
    }

    /** Spawns the next dart in front of the gate and launches it outwards. */
    private static void sendOut(Raid raid) {
        WraithDart dart = LanteaEntities.WRAITH_DART.get().create(raid.level);
        if (dart == null) return;
        GateFrame frame = raid.frame;
        // The spawn height is lowered by MIDDLE_UP so the dart's middle is level with the
        // horizon's centre.
        double up = HorizonShape.MILKY_WAY.centreUp() - MIDDLE_UP;
        Vector3 at = frame.toWorld(new Vector3(0, up, 8.825));
        float yaw = DartRaid.bearing(frame.normalX(), frame.normalZ());
        dart.moveTo(at.x(), at.y(), at.z(), yaw, 0);
        // The dart's order is 0-based: sent was already raised for it.
        DartRaid pilot = pilot(raid, raid.sent - 1);
        enlist(raid, dart, pilot);
        dart.launch(new Vec3(frame.normalX(), 0, frame.normalZ()).scale(1.0));
        // A dart the level does not accept is not added to the raid.
        if (raid.level.addFreshEntity(dart)) raid.darts.put(dart, pilot);
    }

    /** A pilot for the dart with this order in the raid. */
    private static DartRaid pilot(Raid raid, int order) {
        // The pilot's gate point is the horizon's centre less MIDDLE_UP, matching where darts
        // spawn.
        Vector3 gate = raid.frame.toWorld(new Vector3(
                0, HorizonShape.MILKY_WAY.centreUp() - MIDDLE_UP, 0));
        return new DartRaid(gate.x(), gate.y(), gate.z(),
                raid.frame.normalX(), raid.frame.normalZ(),
                raid.camp.x, raid.camp.y, raid.camp.z, order);
    }

    /** Puts the pilot in command of the dart. */
    private static void enlist(Raid raid, WraithDart dart, DartRaid pilot) {
        dart.raid(new WraithDart.Raider() {
            @Override
            public JumperInput next(WraithDart flier) {
                Vec3 way = flier.motionSeen();
                // A full dart goes home.
                if (DartBeams.held(flier) >= 8) pilot.goHome();
                huntFor(raid, flier, pilot);
                // Outbound and on the final leg only the ground ahead counts.
                boolean around = pilot.leg() != DartRaid.Leg.OUT
                        && pilot.leg() != DartRaid.Leg.FINAL;
                JumperInput input = pilot.next(flier.getX(), flier.getY(), flier.getZ(),
                        flier.getYRot(), way.x, way.y, way.z,
                        groundAhead(raid.level, flier, way, pilot.lookAhead(), around));
                // A wedged dart is lifted through leaves until the pilot has freed it.
                if (pilot.wedged()) raid.lifting.add(flier);
                else if (!pilot.freeing()) raid.lifting.remove(flier);
                // The dart is moved up only when nothing solid but leaves lies above it.
                if (raid.lifting.contains(flier) && onlyLeavesOver(raid.level, flier)) {
                    flier.setPos(flier.getX(), flier.getY() + LIFT, flier.getZ());
                }
                DartBeams.raidHolds(flier, pilot.beam());
                return input;
            }

            @Override
            public boolean vertical() {
                return pilot.vertical();
            }

            @Override
            public CompoundTag saved() {
                // Read back by rejoin: Gate finds the raid, Order rebuilds the pilot, and Leg and
                // Passes resume it.
                CompoundTag tag = new CompoundTag();
                tag.putInt("Version", DART_VERSION);
                tag.putUUID("Gate", raid.gate.value());
                tag.putInt("Order", pilot.order());
                tag.putString("Leg", pilot.leg().name());
                tag.putInt("Passes", pilot.passes());
                return tag;
            }
        });
    }

    /** Keeps or picks the quarry of a sweeping dart and points its pilot at it. */
    private static void huntFor(Raid raid, WraithDart dart, DartRaid pilot) {
        // Only sweeping darts hunt; on any other leg the quarry is dropped.
        if (pilot.leg() != DartRaid.Leg.SWEEP) {
            raid.quarries.remove(dart);
            pilot.huntNone();
            return;
        }
        LivingEntity quarry = raid.quarries.get(dart);
        // The kept quarry is checked again every call and dropped once it no longer qualifies.
        if (quarry != null && !quarry(raid, quarry)) quarry = null;
        // New quarries are looked for every PICK_EVERY ticks, staggered by entity id so darts
        // search on different ticks.
        if (quarry == null && (dart.tickCount + dart.getId()) % PICK_EVERY == 0) {
            quarry = pickQuarry(raid, dart);
        }
        if (quarry == null) {
            raid.quarries.remove(dart);
            pilot.huntNone();
            return;
        }
        raid.quarries.put(dart, quarry);
        pilot.hunt(quarry.getX(), quarry.getZ());
    }

    /**
     * The quarry nearest to where the dart will be, preferring ones no
     * other dart of the raid already hunts.
     */
    @Nullable
    private static LivingEntity pickQuarry(Raid raid, WraithDart dart) {
        Vec3 way = dart.motionSeen();
        double aheadX = dart.getX() + way.x * PICK_AHEAD;
        double aheadZ = dart.getZ() + way.z * PICK_AHEAD;
        AABB around = new AABB(raid.camp, raid.camp).inflate(HUNT_RANGE, HUNT_HEIGHT, HUNT_RANGE);
        List<LivingEntity> open = raid.level.getEntitiesOfClass(LivingEntity.class,
                around, e -> quarry(raid, e));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : open) {
            boolean shared = raid.quarries.entrySet().stream()
                    .anyMatch(other -> other.getKey() != dart && other.getValue() == e);
            // Example: an unhunted quarry 50 blocks from the point ahead scores 50 and beats one
            // another dart hunts 15 blocks away, which scores 15 + 40 = 55.
            double score = Math.hypot(e.getX() - aheadX, e.getZ() - aheadZ)
                    + (shared ? SHARED : 0);
            if (score < bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** How far from the camp a hunt reaches on this level. */
    private static double huntRange(ServerLevel level) {
        return Peoples.of(level.dimension()).flatMap(folk -> folk.town(level))
                .map(Town::huntReach).orElse(HUNT_RANGE);
    }

    /** A living player (if the config allows) or townsfolk in range, takeable and not under cover. */
    private static boolean quarry(Raid raid, LivingEntity e) {
        if (!e.isAlive() || e.isSpectator()) return false;
        if (e.level() != raid.level) return false;
        if (e instanceof Player) {
            if (!LanteaConfig.wraithRaidsTakePlayers()) return false;
        } else if (!(e instanceof TownsfolkEntity)) {
            return false;
        }
        // Horizontal distance from the camp, against the town's hunt reach, or HUNT_RANGE without
        // a town.
        if (Math.hypot(e.getX() - raid.camp.x, e.getZ() - raid.camp.z) > huntRange(raid.level)) {
            return false;
        }
        if (e instanceof TownsfolkEntity person && person.untakeable()) return false;
        // Nobody riding in a jumper cabin.
        if (JumperCarry.cabinOf(e) != null) return false;
        int x = Mth.floor(e.getX());
        int z = Mth.floor(e.getZ());
        // Feet are taken 0.2 above the position, so someone standing slightly sunk into a block is
        // measured from that block.
        int feet = Mth.floor(e.getY() + 0.2);
        // Look for a solid roof between the feet and the top of the column.
        int top = raid.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans from at most COVER_SCAN above the feet, and never past the highest motion-blocking
        // block, down to just above the feet. A solid ground block anywhere in that column hides
        // the quarry.
        for (int y = Math.min(top - 1, feet + COVER_SCAN); y > feet; y--) {
            at.set(x, y, z);
            BlockState over = raid.level.getBlockState(at);
            if (DartBeams.ground(over) && !over.getCollisionShape(raid.level, at).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Counts the time until the first dart reaches the camp down for the level's players. */
    private static void warn(Raid raid, long now) {
        // Stops for good once the raid has arrived or is flying away.
        if (raid.arrived || raid.away) return;
        double left = Double.MAX_VALUE;
        for (var entry : raid.darts.entrySet()) {
            DartRaid pilot = entry.getValue();
            // A dart sweeping or homeward means the camp has been reached.
            if (pilot.leg() == DartRaid.Leg.SWEEP || pilot.homeward()) {
                raid.arrived = true;
                return;
            }
            WraithDart dart = entry.getKey();
            left = Math.min(left, pilot.ticksLeftToCamp(
                    Math.hypot(dart.getX() - raid.camp.x, dart.getZ() - raid.camp.z)));
        }
        if (left < Double.MAX_VALUE) {
            // Arrival follows the darts in flight, replacing the estimate made at the start.
            raid.arrives = now + (long) Math.ceil(left);
        } else if (!raid.waiting.isEmpty()) {
            return;
        } else if (raid.sent >= DARTS || raid.returning) {
            raid.arrived = true;
            return;
        }
        // Once a second, and never counting up.
        if (raid.countdown && (now - raid.started) % 20 == 0) {
            // Capped by the last shown value, so it never goes up. Example: 401 ticks left shows
            // ceil(20.05) = 21 seconds.
            int seconds = Math.min(raid.shown,
                    (int) Math.ceil(Math.max(0, raid.arrives - now) / 20.0));
            if (seconds <= 0) {
                raid.arrived = true;
                return;
            }
            raid.shown = seconds;
            Component line = coming(seconds);
            for (ServerPlayer player : raid.level.players()) {
                player.displayClientMessage(line, true);
            }
        }
    }

    /** Whether an arrived raid on this level has its camp or a dart within reach. */
    public static boolean raidNear(ServerLevel level, Vec3 at, double reach) {
        for (Raid raid : RAIDS) {
            // Only raids that have arrived, are not flying away and still have darts count.
            if (raid.level != level || !raid.arrived || raid.away
                    || raid.darts.isEmpty()) continue;
            if (Math.hypot(raid.camp.x - at.x, raid.camp.z - at.z) <= reach) return true;
            for (WraithDart dart : raid.darts.keySet()) {
                if (Math.hypot(dart.getX() - at.x, dart.getZ() - at.z) <= reach) return true;
            }
        }
        return false;
    }

    /** The raiding darts on this level within reach. */
    public static List<WraithDart> raidersNear(ServerLevel level, Vec3 at, double reach) {
        List<WraithDart> near = new java.util.ArrayList<>();
        for (Raid raid : RAIDS) {
            if (raid.level != level) continue;
            for (WraithDart dart : raid.darts.keySet()) {
                if (!dart.isRemoved()
                        && Math.hypot(dart.getX() - at.x, dart.getZ() - at.z) <= reach) {
                    near.add(dart);
                }
            }
        }
        return near;
    }

    /**
     * Height of the highest loaded ground along the dart's way, and if
     * asked in rings around it.
     */
    private static double groundAhead(ServerLevel level, WraithDart dart, Vec3 way,
                                      double reach, boolean around) {
        double across = Math.hypot(way.x, way.z);
        double ax;
        double az;
        // Under 0.001 blocks a tick of horizontal motion counts as not moving.
        if (across > 1.0E-3) {
            ax = way.x / across;
            az = way.z / across;
        } else {
            // Not moving: go by the yaw.
            double yaw = Math.toRadians(dart.getYRot());
            ax = -Math.sin(yaw);
            az = Math.cos(yaw);
        }
        // Starts at the level's lowest build height; unloaded columns are skipped and never
        // loaded.
        double highest = level.getMinBuildHeight();
        if (around) {
            // Rings at 4, 8 and 12 blocks, with 12 probes 30 degrees apart on each, 36 in all.
            for (double r = FEEL_STEP; r <= FEEL_AROUND; r += FEEL_STEP) {
                for (int k = 0; k < 12; k++) {
                    double angle = k * Math.PI / 6;
                    int x = Mth.floor(dart.getX() + Math.cos(angle) * r);
                    int z = Mth.floor(dart.getZ() + Math.sin(angle) * r);
                    if (level.hasChunk(x >> 4, z >> 4)) {
                        highest = Math.max(highest, level.getHeight(
                                Heightmap.Types.MOTION_BLOCKING, x, z));
                    }
                }
            }
        }
        // Rows every FEEL_STEP blocks from the dart out to reach, five probes across each.
        for (double along = 0; along <= reach; along += FEEL_STEP) {
            for (double side = -FEEL_SIDE; side <= FEEL_SIDE; side += 3.0) {
                int x = Mth.floor(dart.getX() + ax * along - az * side);
                int z = Mth.floor(dart.getZ() + az * along + ax * side);
                if (level.hasChunk(x >> 4, z >> 4)) {
                    highest = Math.max(highest, level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING, x, z));
                }
            }
        }
        return highest;
    }

    /** True when the dart's middle has just crossed the horizon going in. */
    private static boolean wentIn(Raid raid, WraithDart dart) {
        Vector3 local = raid.frame.toLocal(
                new Vector3(dart.getX(), dart.getY() + MIDDLE_UP, dart.getZ()));
        // The depth is recorded only while the way home is open and the dart is homeward. The
        // first check after that only records, so a crossing needs two checks in a row: in front
        // (above 0) and then at or behind the horizon (0 or less).
        Double before = raid.depths.put(dart, local.z());
        HorizonShape shape = HorizonShape.MILKY_WAY;
        return before != null && before > 0 && local.z() <= 0
                && Math.abs(local.x()) <= shape.halfWidth()
                && Math.abs(local.y() - shape.centreUp()) <= shape.halfHeight();
    }

    private static void end(@Nullable LanteaServerServices services, Raid raid, long now) {
        // Removed first, so a raid being ended is never ticked again.
        RAIDS.remove(raid);
        for (WraithDart dart : raid.darts.keySet()) {
            // Darts still raiding take their held people home and are removed with the raid.
            if (!dart.isRemoved() && dart.raiding()) {
                DartBeams.carryHome(dart);
                dart.raid(null);
                dart.remove(Entity.RemovalReason.DISCARDED);
            }
        }
        raid.darts.clear();
        raid.goingIn.keySet().forEach(Entity::discard);
        raid.goingIn.clear();
        // Without the services only the darts are cleaned up; connections and power are left as
        // they are.
        if (services == null) return;
        if (raid.connection != null) {
            services.connections().closeFromBeyond(raid.connection, CloseReason.REQUESTED, now);
        }
        if (raid.returning) {
            // Close or abort the way home and release the gate's power.
            services.connections().involving(raid.gate).filter(GateConnection::isToBeyond)
                    .ifPresent(back -> services.connections()
                            .closeFromBeyond(back.id(), CloseReason.REQUESTED, now));
            // A dial still under way is aborted as well.
            services.controller(raid.gate)
                    .filter(gate -> gate.state().isDialingOut()
                            || gate.state() == io.github.branelia.lantea.core.state.GateState.ESTABLISHING)
                    .ifPresent(gate -> gate.apply(new GateEvent.AbortRequested(now)));
            // Releases the power carried since the raid turned home.
            services.power().release(raid.gate);
        }
    }
}
