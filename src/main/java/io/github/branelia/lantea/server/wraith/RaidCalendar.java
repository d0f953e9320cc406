package io.github.branelia.lantea.server.wraith;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.PlanetDays;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.wraith.FirstRaid;
import io.github.branelia.lantea.core.wraith.NightCount;
import io.github.branelia.lantea.core.wraith.RaidNights;
import io.github.branelia.lantea.core.wraith.RaidOutlook;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.athos.AthosClockKeeper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps, per world, when the next Wraith raid falls, and starts it when it is due.
 * Armed once the Athosian Necklace is taken on Athos.
 */
@EventBusSubscriber(modid = "lantea")
public final class RaidCalendar extends SavedData {

    /**
     * One calendar serves every world: it is stored once under this name in the overworld's data
     * storage and keyed by dimension inside.
     */
    private static final String NAME = "lantea_wraith_raids";
    /** Save format version. */
    private static final int VERSION = 5;
    /** Furthest ahead a sure raid night may lie before it is dropped on first look. */
    private static final long MOST_AHEAD = 10;
    /** How many times the dusk warning is shown on a raid night. */
    static final int DUSK_WARNING = 5;

    /** The night as Minecraft counts it, {@code [13000, 22000)}. */
    static final long NIGHT_FROM = 13_000;
    static final long NIGHT_TO = 22_000;

    /** How far from the town a gate may be to be used for a raid. */
    private static final double GATE_REACH = 1024.0;

    /** Chunk ticket that keeps the raid gate loaded. */
    private static final TicketType<ChunkPos> GATE_WAKE =
            TicketType.create("lantea_raid_gate", Comparator.comparingLong(ChunkPos::toLong), 100);
    /** Ticks before the first raid at which the gate's chunks are loaded. */
    private static final long WAKE_AHEAD = 60;

    /** An emptied Necklace frame: its world, its place and when it was emptied. */
    private static final class Torn {
        final ResourceKey<Level> world;
        final BlockPos at;
        final long when;
        Torn(ResourceKey<Level> world, BlockPos at, long when) {
            this.world = world; this.at = at; this.when = when;
        }
    }

    /**
     * Per-world raid state. An entry exists only once that world is armed.
     */
    private static final class Entry {
        /** Where the Necklace was taken. */
        BlockPos pickedUp = BlockPos.ZERO;
        /**
         * Both are night numbers from NightCount. When sure is set, the raid falls on nextNight or
         * any night after it. Otherwise it is drawn by RaidNights from lastRaid.
         */
        long nextNight, lastRaid;
        boolean sure, raided;
        /**
         * -1 means not yet set; firstDue() sets it on its next pass.
         */
        long firstAt = -1L;
        /**
         * Long.MIN_VALUE means no raid night has been warned yet, so the first due night always
         * resets the warning count.
         */
        long warnedNight = Long.MIN_VALUE;
        int warning;
        /** Seconds last shown in the first-raid countdown. */
        int shown = Integer.MAX_VALUE;
        /**
         * -1 until a gate has been found; the gate and lead are then kept for the rest of the
         * countdown.
         */
        long lead = -1L;
        @Nullable GateRecord gate;
        NightCount nights = new NightCount();
        /**
         * Long.MIN_VALUE means no reading yet, so the first firstDue() call cannot count as a
         * clock jump.
         */
        long seenDay = Long.MIN_VALUE;
        long seenGame;
    }

    private final Map<ResourceKey<Level>, Entry> worlds = new HashMap<>();

    /** Ticks an emptied frame waits before it fills again. */
    static final long REFILL_TICKS = 24_000L;

    /** Emptied Necklace frames waiting to be refilled, keyed by frame. */
    private final Map<UUID, Torn> torn = new HashMap<>();

    /** Latest tick of the night a raid may start at. */
    static final long LATEST_START = 19_000L;

    /**
     * Emptying the same frame again replaces its entry and starts the wait over.
     */
    private void emptied(ServerLevel level, ItemFrame frame) {
        torn.put(frame.getUUID(), new Torn(level.dimension(), frame.blockPosition(), level.getGameTime()));
        setDirty();
    }

    /**
     * Puts a Necklace back into each emptied frame once a day has passed, the frame is
     * loaded and nobody is close enough to see it.
     */
    private void refill(MinecraftServer server) {
        // An iterator lets entries be removed while walking the map.
        var it = torn.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Torn t = e.getValue();
            ServerLevel level = server.getLevel(t.world);
            if (level == null) { it.remove(); setDirty(); continue; }
            // Measured on the game clock, so setting the time of day neither hastens nor delays a
            // refill.
            if (level.getGameTime() - t.when < REFILL_TICKS) continue;
            // Not ticking or a player within REFILL_UNSEEN blocks: the entry stays and is tried
            // again on the next pass.
            if (!level.isPositionEntityTicking(t.at)
                    || level.hasNearbyAlivePlayer(t.at.getX() + 0.5, t.at.getY(), t.at.getZ() + 0.5, REFILL_UNSEEN)) {
                continue;
            }
            // A frame that is gone or already holds something is not filled, but its entry is
            // still dropped below.
            if (level.getEntity(e.getKey()) instanceof ItemFrame frame && frame.isAlive() && frame.getItem().isEmpty()) {
                // Silenced so the refill plays no sound; sound is switched back on right after.
                frame.setSilent(true);
                frame.setItem(new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get()), false);
                frame.setSilent(false);
            }
            it.remove();
            setDirty();
        }
    }

    /** How close a player may be before a refill waits. */
    private static final double REFILL_UNSEEN = 24.0;

    private RaidCalendar() {}

    /**
     * Loaded from the save on first use, otherwise created empty.
     */
    private static RaidCalendar of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RaidCalendar::new, RaidCalendar::read), NAME);
    }

    /**
     * Reads the night count off the sky. On the first look, a forecast that no longer
     * fits the night read is dropped and counted from this night instead.
     *
     * @return whether the clock could be read
     */
    private boolean look(ServerLevel level, Entry e) {
        if (!AthosClockKeeper.laid(level)) return false;
        // Taken before look(), since look() is what marks the count as read.
        boolean first = !e.nights.looked();
        if (e.nights.look(sunTime(level))) setDirty();
        long now = e.nights.night();
        if (first && e.raided) {
            // A stale forecast is a sure night more than MOST_AHEAD nights off, or a last raid
            // later than the night now read. Example: now 3, nextNight 20, so 17 > 10 and the
            // forecast is dropped and counted from night 3.
            if (e.sure ? (e.nextNight - now) > MOST_AHEAD : e.lastRaid > now) {
                e.sure = false;
                e.lastRaid = now;
            }
        }
        return true;
    }

    /** This planet's sun time, read from its own day length. */
    static long sunTime(ServerLevel level) {
        return PlanetDays.sunTime(level.dimensionType().effectsLocation().toString(), level.getDayTime());
    }

    /** Whether a time falls in Minecraft's night — see {@link #NIGHT_FROM}. */
    static boolean isNight(long dayTime) {
        // floorMod keeps negative times in range: -1000 becomes 23000, which is not night.
        long t = Math.floorMod(dayTime, 24_000L);
        return t >= NIGHT_FROM && t < NIGHT_TO;
    }

    /** The time of night a raid starts at, fixed by the world seed and the night. */
    static long startsAt(ServerLevel level, long night) {
        // The same seed and night always give the same start. Mixing in the night number makes
        // neighbouring nights differ.
        Random rng = new Random(level.getSeed() ^ (night * 0x9E3779B97F4A7C15L));
        // nextInt excludes its bound, so 19000 itself can be drawn.
        return 13_000L + rng.nextInt(6001);      // between 13000 and 19000
    }

    /** Starts the calendar for a world, once. */
    public static void armed(ServerLevel level, BlockPos at) {
        RaidCalendar calendar = of(level.getServer());
        // Already armed: the first pick-up point and first-raid time are kept.
        if (calendar.worlds.containsKey(level.dimension())) return;
        Entry entry = new Entry();
        entry.pickedUp = at.immutable();
        entry.nextNight = NightCount.byClock(sunTime(level)) + 1;
        entry.firstAt = firstAt(level);
        calendar.worlds.put(level.dimension(), entry);
        calendar.setDirty();
    }

    /** Game tick of the first raid, counted from the next nightfall. */
    static long firstAt(ServerLevel level) {
        String dimension = level.dimensionType().effectsLocation().toString();
        long sun = sunTime(level);
        long night = PlanetDays.dayTime(dimension, FirstRaid.nextNightfall(sun));
        long gameNow = level.getGameTime();
        // night - getDayTime() is the day-clock ticks left until nightfall. Adding them to game
        // time keeps the due tick fixed if the day clock is set later.
        return gameNow + FirstRaid.wait(sun, night - level.getDayTime());
    }

    /** Whether this world's night is held back until the first raid. */
    static boolean holdsNight(ServerLevel level) {
        if (!LanteaConfig.wraithRaids()) return false;
        if (level.players().isEmpty()) return false;
        Entry e = of(level.getServer()).worlds.get(level.dimension());
        // firstAt >= 0 leaves out worlds whose countdown has not been set.
        return e != null && e.firstAt >= 0 && FirstRaid.held(e.firstAt - level.getGameTime());
    }

    /** Keeps Athos's clock before morning while the first raid is pending. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().location().equals(ATHOS)) return;
        if (!holdsNight(level)) return;
        AthosClockKeeper.holdBefore(level, NIGHT_TO);
    }

    /** When the next raid falls on this world, as far as it can be read. */
    public static RaidOutlook outlook(ServerLevel level) {
        ResourceLocation here = level.dimension().location();
        // NONE when raids are off in the config, the world is not in PEGASUS, or it is switched
        // off.
        if (!LanteaConfig.wraithRaids() || !PEGASUS.contains(here) || !switchedOn(here)) return RaidOutlook.NONE;
        RaidCalendar calendar = of(level.getServer());
        Entry e = calendar.worlds.get(level.dimension());
        // UNKNOWN when the world is not armed or its clock cannot be read yet.
        if (e == null || !calendar.look(level, e)) return RaidOutlook.UNKNOWN;
        // Before the first raid the outlook is always TONIGHT, whatever the countdown shows.
        if (!e.raided) return RaidOutlook.TONIGHT;
        // Tonight if it is night already, otherwise the coming one.
        long upcoming = e.nights.night() + (isNight(sunTime(level)) ? 0 : 1);
        if (e.sure) return RaidOutlook.in(e.nextNight - upcoming);
        return RaidOutlook.in(RaidNights.next(lotSeed(level), upcoming, e.lastRaid) - upcoming);
    }

    private static long lotSeed(ServerLevel level) {
        // The dimension id is mixed in so each Pegasus world draws its own nights.
        return level.getSeed() ^ level.dimension().location().hashCode();
    }

    private static boolean raidsOn(ServerLevel level, Entry e, long night) {
        // On or after, so a raid missed on nextNight still falls on a later night.
        if (e.sure) return night >= e.nextNight;
        return RaidNights.falls(lotSeed(level), night, night - e.lastRaid);
    }

    public static boolean isArmed(ServerLevel level) {
        return of(level.getServer()).worlds.containsKey(level.dimension());
    }

    /** The planet the Necklace comes from. */
    static final ResourceLocation ATHOS = ResourceLocation.fromNamespaceAndPath("lantea", "athos");
    static final ResourceLocation SUDARIA = ResourceLocation.fromNamespaceAndPath("lantea", "sudaria");
    /** Worlds raids can fall on. */
    static final List<ResourceLocation> PEGASUS = List.of(ATHOS, SUDARIA);
    /** How far day time may drift from game time before it counts as a clock jump. */
    private static final long CLOCK_LEAP = 100;

    /** Whether raids are switched on in the config for this world. */
    static boolean switchedOn(ResourceLocation world) {
        if (world.equals(ATHOS)) return LanteaConfig.wraithRaidsAthos();
        if (world.equals(SUDARIA)) return LanteaConfig.wraithRaidsSudaria();
        return true;
    }

    static void armedPegasus(ServerLevel athos, BlockPos at) {
        // Athos is armed first with the real pick-up point. The other worlds get BlockPos.ZERO and
        // no countdown yet.
        armed(athos, at);
        RaidCalendar c = of(athos.getServer());
        for (ResourceLocation id : PEGASUS) {
            ServerLevel l = athos.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
            // Unloaded worlds are skipped here. The server tick calls this again every 100 ticks,
            // so they are armed once they load.
            if (l == null || id.equals(ATHOS) || c.worlds.containsKey(l.dimension())) continue;
            Entry e = new Entry();
            e.pickedUp = BlockPos.ZERO;
            e.nextNight = NightCount.byClock(sunTime(l)) + 1;
            e.firstAt = -1;            // set later — see firstDue()
            c.worlds.put(l.dimension(), e);
            c.setDirty();
        }
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!event.getOriginalStack().is(LanteaItems.ATHOSIAN_NECKLACE.get())) return;
        if (!(event.getPlayer().level() instanceof ServerLevel level)) return;
        if (!level.dimension().location().equals(ATHOS)) return;
        var item = event.getItemEntity();
        // Picking the Necklace up off the ground on Athos arms the raids just as taking it from a
        // frame does.
        armedPegasus(level, item.blockPosition());
    }

    /** Taking the Necklace from a frame plays a sound, and on Athos arms the raids. */
    @SubscribeEvent
    public static void onTear(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof ItemFrame frame)) return;
        if (!(frame.level() instanceof ServerLevel level)) return;
        if (!frame.getItem().is(LanteaItems.ATHOSIAN_NECKLACE.get())) return;
        // Played in every world, not only Athos.
        level.playSound(null, frame.getX(), frame.getY(), frame.getZ(),
                LanteaSounds.WRAITH_NECKLACE_TAKEN.get(), SoundSource.AMBIENT, 1.6f, 1.0f);
        // Only Athos frames are recorded for refilling.
        if (level.dimension().location().equals(ATHOS)) {
            armedPegasus(level, frame.blockPosition());
            of(level.getServer()).emptied(level, frame);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Every 100 ticks: refill emptied frames and arm the other worlds once Athos is armed.
        if (server.getTickCount() % 100 == 0) {
            var frames = of(server);
            if (!frames.torn.isEmpty()) frames.refill(server);
            ServerLevel athos = server.getLevel(ResourceKey.create(Registries.DIMENSION, ATHOS));
            RaidCalendar.Entry athosEntry = athos == null ? null : frames.worlds.get(athos.dimension());
            if (athosEntry != null) {
                RaidCalendar.armedPegasus(athos, athosEntry.pickedUp);
            }
        }

        // Everything below runs once a second.
        if (server.getTickCount() % 20 != 0) return;
        var calendar = of(server);
        // The night count is kept up in every armed world, raids on or off.
        for (var w : calendar.worlds.entrySet()) {
            ServerLevel level = server.getLevel(w.getKey());
            // Kept up even with no players or raids off, so the count does not fall behind.
            if (level != null) calendar.look(level, w.getValue());
        }

        if (!LanteaConfig.wraithRaids()) return;
        for (var w : calendar.worlds.entrySet()) {
            ServerLevel level = server.getLevel(w.getKey());
            Entry e = w.getValue();
            if (level == null || level.players().isEmpty()) continue;
            if (!switchedOn(w.getKey().location())) continue;
            if (!AthosClockKeeper.laid(level)) continue;

            long time = sunTime(level);
            long now = e.nights.night();
            boolean due;
            if (!e.raided) {
                // The first raid is a countdown on the game clock — see FirstRaid.
                due = calendar.firstDue(level, e, time);
                firstCountdown(level, e);
            } else {
                due = isNight(time) && raidsOn(level, e, now);
                // Called before the start-time check, so the warning shows from dusk, before the
                // raid begins.
                duskWarning(level, e, due, now);
                // Later raids wait for this night's start time.
                if (due && (Math.floorMod(time, 24_000L)) < startsAt(level, now)) {
                    due = false;
                }
            }
            // A raid counts as started only when raid() returns true. Otherwise nothing is
            // recorded and it is tried again next second.
            if (!due || !raid(level, e)) continue;
            // From here on, later nights are drawn from this night.
            e.lastRaid = now;
            e.sure = false;
            e.raided = true;
            calendar.setDirty();
        }
    }

    /** Warns everyone in the world a few times on a raid night. */
    private static void duskWarning(ServerLevel level, Entry e, boolean due, long nowNight) {
        if (!e.raided) return;

        if (due) {
            // A new raid night restores DUSK_WARNING shows. With one call a second, they appear on
            // consecutive seconds.
            if (e.warnedNight != nowNight) {
                e.warnedNight = nowNight;
                e.warning = DUSK_WARNING;
            }
            if (e.warning <= 0) return;
            e.warning--;
            Component line = Component.translatable("lantea.wraith.coming_tonight");
            for (ServerPlayer p : level.players()) p.displayClientMessage(line, true);
        }
    }

    /**
     * Whether the countdown to the first raid has run out. A jump of the day clock, a
     * missing count, or a due time reached in daylight sets the count again.
     */
    private boolean firstDue(ServerLevel level, Entry e, long sun) {
        long now = level.getDayTime();
        long gameNow = level.getGameTime();
        // The day clock moving much more or less than the game clock means time was set.
        boolean moved = e.seenDay != Long.MIN_VALUE
                && Math.abs((now - e.seenDay) - (gameNow - e.seenGame)) > CLOCK_LEAP;
        e.seenDay = now;
        e.seenGame = gameNow;
        // The countdown stands only if it is set and no jump happened. It must also still be
        // pending, or the sky dark. A due time reached in daylight falls through and is set again.
        if (e.firstAt >= 0 && !moved && (gameNow < e.firstAt || FirstRaid.dark(sun))) {
            return gameNow >= e.firstAt;
        }
        e.firstAt = firstAt(level);
        setDirty();
        return false;
    }

    /** Shows everyone in the world the seconds left until the first raid. */
    private static void firstCountdown(ServerLevel level, Entry e) {
        long ticksLeft = e.firstAt - level.getGameTime();
        if (ticksLeft <= 0) return;            // due; the raid loop has it from here

        // Without a gate nothing is shown, and the search is tried again next second.
        if (e.lead < 0) {
            Vec3 centre = WraithRaids.town(level).orElse(null);
            var gate = gate(level, e, centre);
            if (gate.isEmpty()) return;
            e.gate = gate.get();
            e.lead = WraithRaids.leadTicks(centre(gate.get().location()), centre);
        }
        // In the last WAKE_AHEAD ticks, the gate's chunks are loaded ahead of the raid.
        if (ticksLeft <= WAKE_AHEAD) wake(level, e.gate);

        // Rounds ticks left up to whole seconds. Example: ticksLeft 41 gives 60.
        long bellAt = Math.max(0, (ticksLeft + 19) / 20) * 20;
        // The lead is added so the seconds shown run to the raid's arrival. Example: 60 + lead 30
        // gives ceil(4.5) = 5.
        e.shown = (int) Math.ceil((bellAt + e.lead) / 20.0);
        Component mark = WraithRaids.coming(e.shown);
        for (ServerPlayer p : level.players()) p.displayClientMessage(mark, true);
    }

    /** The nearest gate in this world within {@link #GATE_REACH} of the town. */
    private static Optional<GateRecord> gate(ServerLevel level, Entry e, @Nullable Vec3 centre) {
        // With no town found, the pick-up point is used. That point is BlockPos.ZERO for worlds
        // armed from Athos.
        Vec3 anchor = centre != null ? centre : Vec3.atBottomCenterOf(e.pickedUp);
        String dim = level.dimension().location().toString();
        return LanteaServerServices.get(level.getServer()).flatMap(services -> services.registry().all().stream()
                .filter(g -> g.location().dimension().equals(dim))
                .filter(g -> centre(g.location()).distanceTo(anchor) <= GATE_REACH)
                .min(Comparator.comparingDouble(g -> centre(g.location()).distanceTo(anchor))));
    }

    /** Loads the gate's chunk and the ones around it. */
    private static void wake(ServerLevel level, GateRecord gate) {
        ChunkPos hub = new ChunkPos(
                SectionPos.blockToSectionCoord(gate.location().x()),
                SectionPos.blockToSectionCoord(gate.location().z()));
        // Radius 2 around the gate's chunk. The ticket type expires after the 100-tick lifespan
        // given at its creation.
        level.getChunkSource().addRegionTicket(GATE_WAKE, hub, 2, hub);
    }

    private static boolean raid(ServerLevel level, Entry e) {
        Vec3 centre = WraithRaids.town(level).orElse(null);
        var gate = gate(level, e, centre);
        if (gate.isEmpty()) return false;
        wake(level, gate.get());

        // The first raid keeps the seconds the countdown showed.
        var outcome = WraithRaids.start(level, gate.get().id(), centre, !e.raided,
                e.raided ? Integer.MAX_VALUE : e.shown);
        return outcome.isEmpty();
    }

    private static Vec3 centre(GateLocation g) {
        return new Vec3(g.x() + 0.5, g.y(), g.z() + 0.5);
    }

    // ---------- persistence ----------

    private static RaidCalendar read(CompoundTag tag, HolderLookup.Provider registries) {
        RaidCalendar c = new RaidCalendar();
        // The list is asked for compound entries, so each one is a CompoundTag.
        for (Tag t : tag.getList("Worlds", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            ResourceLocation dim = ResourceLocation.tryParse(entry.getString("World"));
            // An unparsable world name drops that entry; it is gone at the next save.
            if (dim == null) continue;
            Entry e = new Entry();
            e.pickedUp = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
            e.nextNight = entry.getLong("NextNight");
            e.raided = entry.getBoolean("Raided");
            // A missing FirstAt reads as -1, so firstDue() sets it again.
            e.firstAt = entry.contains("FirstAt", Tag.TAG_LONG) ? entry.getLong("FirstAt") : -1;
            // Saves before version 4 have no Sure flag; a raided world counts as sure.
            e.sure = tag.getInt("Version") < 4 ? e.raided : entry.getBoolean("Sure");
            e.lastRaid = entry.getLong("LastRaid");
            // Only saved once the night count has been read.
            if (entry.contains("SeenTime", Tag.TAG_LONG)) {
                // Otherwise a fresh count, read anew on the first look.
                e.nights = NightCount.of(entry.getLong("SeenTime"), entry.getLong("NightsAhead"));
            }
            c.worlds.put(ResourceKey.create(Registries.DIMENSION, dim), e);
        }
        for (Tag t : tag.getList("Torn", Tag.TAG_COMPOUND)) {
            CompoundTag frame = (CompoundTag) t;
            ResourceLocation dim = ResourceLocation.tryParse(frame.getString("World"));
            if (dim == null || !frame.hasUUID("Frame")) continue;
            c.torn.put(frame.getUUID("Frame"), new Torn(
                    ResourceKey.create(Registries.DIMENSION, dim),
                    new BlockPos(frame.getInt("X"), frame.getInt("Y"), frame.getInt("Z")),
                    frame.getLong("When")));
        }
        return c;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        ListTag worlds = new ListTag();
        for (var e : this.worlds.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("World", e.getKey().location().toString());
            entry.putInt("X", e.getValue().pickedUp.getX());
            entry.putInt("Y", e.getValue().pickedUp.getY());
            entry.putInt("Z", e.getValue().pickedUp.getZ());
            entry.putLong("NextNight", e.getValue().nextNight);
            entry.putBoolean("Raided", e.getValue().raided);
            // Written even when -1; reading it back keeps it unset.
            entry.putLong("FirstAt", e.getValue().firstAt);
            entry.putBoolean("Sure", e.getValue().sure);
            entry.putLong("LastRaid", e.getValue().lastRaid);
            if (e.getValue().nights.looked()) {
                entry.putLong("SeenTime", e.getValue().nights.seen());
                entry.putLong("NightsAhead", e.getValue().nights.ahead());
            }
            worlds.add(entry);
        }
        tag.put("Worlds", worlds);

        ListTag torn = new ListTag();
        for (var e : this.torn.entrySet()) {
            CompoundTag frame = new CompoundTag();
            frame.putUUID("Frame", e.getKey());
            frame.putString("World", e.getValue().world.location().toString());
            frame.putInt("X", e.getValue().at.getX());
            frame.putInt("Y", e.getValue().at.getY());
            frame.putInt("Z", e.getValue().at.getZ());
            frame.putLong("When", e.getValue().when);
            torn.add(frame);
        }
        tag.put("Torn", torn);
        return tag;
    }
}
