package io.github.branelia.lantea.server.pxy887;

import io.github.branelia.lantea.core.pxy887.SpiritsAnger;
import io.github.branelia.lantea.core.pxy887.SpiritsAnger.Omen;
import io.github.branelia.lantea.core.pxy887.SpiritsAnger.Standing;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Spirits on the server side: the visits each player is currently receiving, the rest between visits,
 * the quiet ravens, and the checks made when a player mines or dials into {@link SalishVillage#PXY887}.
 * The standing itself is worked out in {@link io.github.branelia.lantea.core.pxy887.SpiritsAnger}.
 */
public final class Spirits {

    /** Ticks a kind of visit must rest after one ends before it may start again. */
    private static final int REST = 400;
    /** The visits running for each player, one per kind. */
    private static final Map<UUID, Map<Omen, SpiritVisits.Visit>> VISITING = new HashMap<>();
    /** The server tick from which each kind of visit may start again for each player. */
    private static final Map<UUID, Map<Omen, Integer>> RESTING = new HashMap<>();
    /** The server tick of each player's next howl. */
    private static final Map<UUID, Integer> NEXT_HOWL = new HashMap<>();
    /** The server tick of each player's next quiet raven. */
    private static final Map<UUID, Integer> NEXT_RAVEN = new HashMap<>();
    /** Quiet ravens come between RAVEN_GAP_LEAST and RAVEN_GAP_LEAST + RAVEN_GAP_SPREAD ticks apart. */
    private static final int RAVEN_GAP_LEAST = 3600;
    private static final int RAVEN_GAP_SPREAD = 3600;
    private static final float HOWL_VOLUME = 4.5f;
    /** For each player, the day each message was last told to them. */
    private static final Map<UUID, Map<String, Long>> TOLD = new HashMap<>();

    private Spirits() {}

    /**
     * Breaking trinium in the village tires the player.
     */
    public static void onBreak(BlockEvent.BreakEvent event)
    {
        // Client-side breaks, other dimensions and spectators are ignored before anything else is
        // checked.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(SalishVillage.PXY887)
                || !(event.getPlayer() instanceof ServerPlayer player) || player.isSpectator()) return;
        MinecraftServer server = level.getServer();
        // Only trinium tires the player; any other block broken in the village has no effect here.
        if (isTrinium(event.getState())) player.causeFoodExhaustion(SpiritsAnger.weariness(0));
    }

    /**
     * Rolls the omen that follows the given standing and starts it, unless a taking is running, the same kind
     * is running, or that kind is still resting.
     */
    private static void provoke(ServerLevel level, ServerPlayer player, Standing standing) {
        // Two independent draws from the level's random source; an empty result means this
        // standing calls for no omen and nothing is recorded.
        Optional<Omen> omen = SpiritsAnger.after(standing, level.random.nextDouble(), level.random.nextDouble());
        if (omen.isEmpty()) return;

        // This may leave an empty map behind on an early return; onServerTick drops it on the next
        // tick.
        Map<Omen, SpiritVisits.Visit> about = VISITING.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(Omen.class));
        Omen kind = kind(omen.get());
        // A kind that never rested reads as tick 0, which is never ahead of the tick count, so it
        // may start.
        int rested = RESTING.getOrDefault(player.getUUID(), Map.of()).getOrDefault(kind, 0);

        // A running taking blocks every omen, and since an expulsion shares that slot, so does a
        // running expulsion.
        if (about.containsKey(Omen.TAKEN) || about.containsKey(kind) || rested > level.getServer().getTickCount()) return;
        start(level, player, omen.get(), about);
    }

    /**
     * Starts a visit of the given omen for a player.
     */
    private static void start(ServerLevel level, ServerPlayer player, Omen omen, Map<Omen, SpiritVisits.Visit> about) {
        // a taking ends every other visit the player is receiving
        if (kind(omen) == Omen.TAKEN) {
            // Each visit is ended before the map is cleared, so none is left running without being
            // ticked.
            about.values().forEach(it -> it.end(level.getServer()));
            about.clear();
        }
        // put replaces whatever holds this slot without ending it, so callers must free the slot
        // first: provoke checks it is empty, send ends the old one.
        about.put(kind(omen), visit(omen, level, player));
    }

    /**
     * The slot an omen's visit occupies: an expulsion shares the slot of a taking.
     */
    private static Omen kind(Omen omen) {
        return omen == Omen.EXPELLED ? Omen.TAKEN : omen;
    }

    public static void wolfStruck(ServerPlayer player) {}

    private static void howls(MinecraftServer server) {}

    /** Once a second, sends each player in the village a quiet raven when their next one is due. */
    private static void quietRavens(MinecraftServer server) {
        // 20 ticks, once a second.
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel level = server.getLevel(SalishVillage.PXY887);
        if (level == null) return;
        int now = server.getTickCount();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;

            Integer next = NEXT_RAVEN.get(player.getUUID());
            if (next == null) {
                // first time seen: schedule the first raven rather than sending one now
                NEXT_RAVEN.put(player.getUUID(), now + RAVEN_GAP_LEAST + level.random.nextInt(RAVEN_GAP_SPREAD));
                continue;
            }
            Map<Omen, SpiritVisits.Visit> about = VISITING.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(Omen.class));
            // While a raven is still running, the schedule is left as it is, so it is checked
            // again each second after the raven ends.
            if (now < next || about.containsKey(Omen.RAVEN)) continue;

            SpiritVisits.Visit raven = SpiritVisits.quietRaven(level, player);
            // The raven is ticked once before being stored; true means it finished on that first
            // tick and is never stored.
            if (raven.tick(server)) {
                // the raven was over at once; try again shortly
                NEXT_RAVEN.put(player.getUUID(), now + 600);
            } else {
                about.put(Omen.RAVEN, raven);
                // nextInt(3600) gives 0 to 3599, so the next raven comes 3600 to 7199 ticks from
                // now.
                NEXT_RAVEN.put(player.getUUID(), now + RAVEN_GAP_LEAST + level.random.nextInt(RAVEN_GAP_SPREAD));
            }
        }
    }

    /**
     * Records the omen on the player's standing and creates its visit.
     */
    private static SpiritVisits.Visit visit(Omen omen, ServerLevel level, ServerPlayer player) {
        MinecraftServer server = level.getServer();
        // The sending is recorded before the visit is built, so the counts below already include
        // it.
        Standing standing = SpiritsStandings.of(server).change(server, player.getUUID(), current -> current.sent(omen));
        // an expulsion counts the one being sent; other omens count how often they have been sent, at least once
        int turn = omen == Omen.EXPELLED ? standing.expulsions() + 1 : Math.max(1, standing.times(omen));
        // With two expulsions already recorded, the one being sent is turn 3.
        return SpiritVisits.of(omen, turn, level, player);
    }

    /** Remembers the gate a player came through into the village. */
    public static void cameThrough(ServerPlayer player, ResourceKey<Level> destination, UUID gate) {
        // Arrivals at any other destination are not recorded.
        if (destination.equals(SalishVillage.PXY887)) SpiritsStandings.of(player.server).cameThrough(player.getUUID(), gate);
    }

    /** Whether the block is trinium ore, in stone or otherwise. */
    public static boolean isTrinium(BlockState state) {
        return state.is(LanteaBlocks.STONE_TRINIUM_ORE.get()) || state.is(LanteaBlocks.TRINIUM_ORE.get());
    }

    /** Whether the given message has not yet been told to the player on this game day; marks it as told. */
    public static boolean firstToday(ServerPlayer player, String what) {
        // 24000 ticks per game day; game time 50000 falls on day 2.
        long day = Math.floorDiv(SpiritsStandings.now(player.server), SpiritsAnger.DAY);
        // The day is stored even when the message was already told, so a repeat on the same day
        // stays false.
        Long last = TOLD.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).put(what, day);
        return last == null || last != day;
    }

    public static void struck(ServerPlayer player) {}

    public static boolean refuses(Player player) {
        return false;
    }

    /** Whether a dial into the village is refused because the dialing player is barred; tells the player how long remains. */
    public static boolean refusesDial(GateController source, GateController destination) {
        // Only destinations hosted by a HorizonSite are checked; any other dial is never refused.
        if (!(destination.host() instanceof HorizonSite site)) return false;
        Level there = site.horizonLevel();
        if (there == null || !there.dimension().equals(SalishVillage.PXY887) || there.getServer() == null) return false;
        MinecraftServer server = there.getServer();
        // No dialer when the source has no sender or that player is not online; such dials are
        // never refused.
        ServerPlayer dialer = source.host().sender().map(id -> server.getPlayerList().getPlayer(id)).orElse(null);

        if (dialer == null || !barred(dialer, SalishVillage.PXY887)) return false;
        long left = SpiritsStandings.of(server).of(server, dialer.getUUID()).barredUntil() - SpiritsStandings.now(server);
        dialer.sendSystemMessage(Component.translatable("lantea.spirits.banned", howLong(left)).withStyle(ChatFormatting.RED));
        return true;
    }

    /** The remaining time in whole days, rounded up, or in hours of 1000 ticks, at least one. */
    private static Component howLong(long ticks) {
        if (ticks >= SpiritsAnger.DAY) {
            // Rounded up: 24000 ticks is 1 day, 24001 ticks is 2.
            long days = (ticks + SpiritsAnger.DAY - 1) / SpiritsAnger.DAY;
            return days == 1 ? Component.translatable("lantea.spirits.banned.day")
                    : Component.translatable("lantea.spirits.banned.days", days);
        }
        // 1500 ticks reads as 2 hours; zero or negative time still reads as 1 hour.
        long hours = Math.max(1, (ticks + 999) / 1000);
        return hours == 1 ? Component.translatable("lantea.spirits.banned.hour")
                : Component.translatable("lantea.spirits.banned.hours", hours);
    }

    public static boolean barred(ServerPlayer player, ResourceKey<Level> destination) {
        return false;
    }

    /** Sets a player's anger and lifts any bar; an anger of zero also clears the omen counts, the taking and the expulsions. */
    public static void setAnger(ServerPlayer player, int anger) {
        MinecraftServer server = player.server;
        // Both branches reset barredUntil to 0, lifting any bar; day, dug and rock are kept either
        // way.
        SpiritsStandings.of(server).change(server, player.getUUID(), s -> anger == 0
                ? new Standing(0, s.day(), s.dug(), 0L, s.rock(), 0, 0, 0, false, 0)
                : new Standing(anger, s.day(), s.dug(), 0L, s.rock(), s.ravens(), s.wolves(), s.mists(), s.wasTaken(), s.expulsions()));
    }

    /** Sends an omen to a player at once, replacing any visit of the same kind and ignoring rest. */
    public static void send(ServerPlayer player, Omen omen) {
        Map<Omen, SpiritVisits.Visit> about = VISITING.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(Omen.class));
        // The replaced visit is ended here but not put to rest.
        SpiritVisits.Visit going = about.remove(kind(omen));
        if (going != null) going.end(player.server);
        // This clears the rest of every kind for the player, not only the kind being sent.
        RESTING.remove(player.getUUID());
        // When the omen is a taking or an expulsion, start also ends every other visit.
        start(player.serverLevel(), player, omen, about);
    }

    /**
     * Ticks every running visit, putting a kind to rest when its visit ends and dropping players with none left.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        howls(event.getServer());
        // quietRavens runs before the loop below, so a raven it stores is ticked again in the same
        // server tick.
        quietRavens(event.getServer());
        if (VISITING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, Map<Omen, SpiritVisits.Visit>>> travellers = VISITING.entrySet().iterator();
        while (travellers.hasNext()) {
            Map.Entry<UUID, Map<Omen, SpiritVisits.Visit>> traveller = travellers.next();
            Iterator<Map.Entry<Omen, SpiritVisits.Visit>> visits = traveller.getValue().entrySet().iterator();
            while (visits.hasNext()) {
                Map.Entry<Omen, SpiritVisits.Visit> visit = visits.next();
                Omen kind = visit.getKey();
                if (visit.getValue().tick(server)) {
                    visits.remove();
                    // Rest counts from the tick the visit ended: ended at tick 1000, the kind may
                    // start again from tick 1400.
                    RESTING.computeIfAbsent(traveller.getKey(), id -> new EnumMap<>(Omen.class)).put(kind, now + REST);
                }
            }
            // Players with no running visits are dropped, which keeps VISITING empty when nobody
            // is being visited.
            if (traveller.getValue().isEmpty()) travellers.remove();
        }
    }

    /** Forgets a player who logs out and ends their running visits. */
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT_HOWL.remove(event.getEntity().getUUID());
        NEXT_RAVEN.remove(event.getEntity().getUUID());
        Sight.forget(event.getEntity().getUUID());
        Map<Omen, SpiritVisits.Visit> about = VISITING.remove(event.getEntity().getUUID());
        // With rest forgotten, every kind may start at once after the player logs back in;
        // NEXT_RAVEN being cleared means the first raven is scheduled again, not sent.
        RESTING.remove(event.getEntity().getUUID());

        if (about != null && event.getEntity().getServer() != null) {
            about.values().forEach(visit -> visit.end(event.getEntity().getServer()));
        }
    }

    /** Ends every running visit and clears all state when the server stops. */
    public static void onServerStopping(ServerStoppingEvent event) {
        VISITING.values().forEach(about -> about.values().forEach(visit -> visit.end(event.getServer())));
        VISITING.clear();
        RESTING.clear();
        // TOLD survives logouts and is only cleared here, so logging out and back in does not
        // repeat a message on the same day.
        TOLD.clear();
        NEXT_HOWL.clear();
        NEXT_RAVEN.clear();
    }

}
