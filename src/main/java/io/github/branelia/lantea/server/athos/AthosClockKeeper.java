package io.github.branelia.lantea.server.athos;

import io.github.branelia.lantea.core.athos.AthosClock;
import io.github.branelia.lantea.core.galaxy.PlanetDays;
import io.github.branelia.lantea.core.galaxy.ShiftedClock;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Keeps Athos's day-time shift for the save: chosen once, when the first player is in the
 * dimension, then held on the level's clock.
 */
@EventBusSubscriber(modid = "lantea")
public final class AthosClockKeeper extends SavedData {
    private static final String NAME = "lantea_athos_clock";
    private static final int VERSION = 1;

    /** Athos's dimension id. */
    static final String DIMENSION = "lantea:athos";

    private boolean set;
    private long shift;

    private static AthosClockKeeper get(MinecraftServer server) {
        // Kept in the overworld's storage, so there is one shift per save whichever level asks.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AthosClockKeeper::new, AthosClockKeeper::read), NAME);
    }

    private static AthosClockKeeper read(CompoundTag tag, HolderLookup.Provider registries) {
        AthosClockKeeper keeper = new AthosClockKeeper();
        keeper.set = tag.getBoolean("Set");
        keeper.shift = tag.getLong("Shift");
        return keeper;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        tag.putBoolean("Set", set);
        tag.putLong("Shift", shift);
        return tag;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!DIMENSION.equals(level.dimension().location().toString())) {
            return;
        }
        if (!(level.getLevelData() instanceof ShiftedClock clock)) {
            return;
        }
        AthosClockKeeper keeper = get(level.getServer());
        // The shift is chosen only once a player is in Athos, taken from the overworld's day time
        // at that tick.
        if (!keeper.set && !level.players().isEmpty()) {
            // First arrival settles it, from where the overworld's clock stands at that moment.
            keeper.shift = AthosClock.shiftFor(level.getServer().overworld().getDayTime());
            keeper.set = true;
            keeper.setDirty();
            clock.lantea$setDayShift(keeper.shift);
            // Send the new time to the players here right away.
            boolean daylight = level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
            for (ServerPlayer player : level.players()) {
                player.connection.send(new ClientboundSetTimePacket(
                        level.getGameTime(), level.getDayTime(), daylight));
            }
            return;
        }
        if (!keeper.set) {
            return;
        }
        // Keep the stored shift applied to the level's clock.
        if (clock.lantea$dayShift() != keeper.shift) {
            clock.lantea$setDayShift(keeper.shift);
        }
    }

    /**
     * If Athos's sun is within HOLD_SLACK ticks at or after the given time of day, winds the
     * shift back so the sun stands one tick before that time, and tells the players.
     */
    public static void holdBefore(ServerLevel level, long startTick) {
        if (!(level.getLevelData() instanceof ShiftedClock clock)) {
            return;
        }
        AthosClockKeeper keeper = get(level.getServer());
        if (!keeper.set) {
            return;
        }
        // PlanetDays converts using the dimension type's effects id, not the dimension id.
        String dimension = level.dimensionType().effectsLocation().toString();
        // Compare in sun time, as the sky shows it.
        long sun = PlanetDays.sunTime(dimension, level.getDayTime());
        // Example: sun time 30100 gives 6100 into the day. With startTick 6000 and HOLD_SLACK 200,
        // the hold acts for 6000 through 6199.
        long within = Math.floorMod(sun, 24000L);
        if (within < startTick || within >= startTick + HOLD_SLACK) {
            return;
        }
        // Target: this day's startTick in sun time, turned back into day time, minus one tick.
        // back is how far the day time must drop to reach it. Zero or less means there is nothing
        // to wind back.
        long back = level.getDayTime() - (PlanetDays.dayTime(dimension, sun - within + startTick) - 1);
        if (back <= 0) {
            return;
        }
        // Lowering the shift by back lowers the level's day time by the same amount.
        keeper.shift -= back;
        keeper.setDirty();
        clock.lantea$setDayShift(keeper.shift);
        // Send the corrected time to the players right away.
        for (ServerPlayer player : level.players()) {
            player.connection.send(new ClientboundSetTimePacket(
                    level.getGameTime(), level.getDayTime(), false));
        }
    }

    /** How many ticks past the start time the hold still reaches. */
    private static final long HOLD_SLACK = 200L;

    /** Has the shift taken hold here? Other worlds and unshifted clocks answer yes. */
    public static boolean laid(ServerLevel level) {
        if (!DIMENSION.equals(level.dimension().location().toString())) {
            return true;
        }
        if (!(level.getLevelData() instanceof ShiftedClock clock)) {
            return true;
        }
        AthosClockKeeper keeper = get(level.getServer());
        // Before the shift is chosen, Athos also counts as laid.
        return !keeper.set || clock.lantea$dayShift() == keeper.shift;
    }

    /** The level's current day-time shift, or 0 where the clock cannot be shifted. */
    public static long shift(ServerLevel level) {
        return level.getLevelData() instanceof ShiftedClock clock ? clock.lantea$dayShift() : 0L;
    }
}
