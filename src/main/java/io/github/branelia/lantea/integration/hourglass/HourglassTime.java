package io.github.branelia.lantea.integration.hourglass;

import io.github.branelia.lantea.core.galaxy.ShiftedClock;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Puts the day time of the player's own level into a time packet when Hourglass is loaded and that
 * level's clock carries a day shift.
 */
public final class HourglassTime {

    /**
     * Null until first asked, then holds whether Hourglass is loaded, so the mod list is read only
     * once.
     */
    private static Boolean loaded;

    private HourglassTime() {}

    /**
     * The packet with the player's level day time in it, or the packet unchanged when it is no time
     * packet, Hourglass is absent, the level has no shift or the time is already the same.
     */
    public static Packet<?> forPlayer(Packet<?> packet, ServerPlayer player) {
        if (packet instanceof ClientboundSetTimePacket time && player != null && loaded()) {
            Level level = player.level();
            if (!(level.getLevelData() instanceof ShiftedClock clock) || clock.lantea$dayShift() == 0L) {
                return packet;
            }
            // A negative day time in the packet means the daylight cycle is stopped.
            boolean runs = time.getDayTime() >= 0L;
            long own = level.getDayTime();
            // Keeps the packet's game time and running flag, and puts in the level's own day time.
            var right = new ClientboundSetTimePacket(time.getGameTime(), own, runs);
            // When the day time already matches, the same packet instance is passed on.
            return right.getDayTime() == time.getDayTime() ? packet : right;
        }
        return packet;
    }

    private static boolean loaded() {
        Boolean known = loaded;
        if (known == null) {
            // With no mod list yet, Hourglass counts as absent, and that answer is cached as well.
            loaded = known = ModList.get() != null && ModList.get().isLoaded("hourglass");
        }
        return known;
    }
}
