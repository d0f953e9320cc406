package io.github.branelia.lantea.server.pxy887;

import io.github.branelia.lantea.core.pxy887.Showers;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Scheduled rain in the pxy887 dimension.
 *
 * <p>The schedule itself comes from {@link io.github.branelia.lantea.core.pxy887.Showers}; this class
 * only keeps the sky showing it, plus any forced shower, and keeps thunder off. Changes are sent to
 * players only when they are worth showing.
 */
public final class Pxy887Showers {

    private Pxy887Showers() {}

    /** Smallest rain level change that is sent to players. */
    private static final float WORTH_SENDING = 0.004F;

    /** Whether the given level's weather is ruled here. */
    public static boolean rules(Level level) {
        return level.dimension().equals(SalishVillage.PXY887);
    }

    /**
     * Static, so one forced shower is shared by every level. While both bounds are equal the
     * window is empty, so forced() gives 0 until force() is called.
     */
    private static long forcedFrom = Long.MIN_VALUE;
    private static long forcedUntil = Long.MIN_VALUE;

    /** Rain from now for {@code ticks}, easing in and out. */
    public static void force(ServerLevel level, int ticks) {
        forcedFrom = level.getGameTime();
        // A new call replaces any shower still running. Zero or negative ticks give an empty
        // window.
        forcedUntil = forcedFrom + ticks;
    }

    /** The forced showers' strength: ease in over ten seconds, hold, ease out. */
    private static float forced(long now) {
        if (now < forcedFrom || now >= forcedUntil) {
            return 0F;
        }
        // The ramp takes 200 ticks. For example, 50 ticks in: set = 0.25, giving 0.0625 * 2.5 =
        // 0.15625. A shower shorter than 400 ticks never reaches 1; one of 200 ticks peaks at set
        // = 0.5 midway.
        float set = Math.min(1F, Math.min(now - forcedFrom, forcedUntil - now) / 200F);
        return set * set * (3F - 2F * set);                           // smoothstep
    }

    /** Bring the sky in this dimension to the schedule. Called each server tick. */
    public static void advance(ServerLevel level) {
        // The stronger of the two wins, so a forced shower never weakens scheduled rain.
        float rain = Math.max(Showers.rain(level.getGameTime()), forced(level.getGameTime()));
        float lastRain = level.getRainLevel(1F);

        // A level change goes out only when it is large enough, crosses the 0.2 mark, or the rain stops.
        if (Math.abs(rain - lastRain) >= WORTH_SENDING || ((rain > 0.2F) != (lastRain > 0.2F))
                || (rain == 0F && lastRain != 0F)) {
            // The level is only written when a change is sent. Smaller steps therefore pile up
            // against the unchanged lastRain until one of the conditions holds.
            level.setRainLevel(rain);
            // The previous level is kept as the old value, so between-tick interpolation runs from
            // it.
            level.oRainLevel = lastRain;
            level.getServer().getPlayerList().broadcastAll(
                    new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rain),
                    level.dimension());
        }

        // No thunder in this dimension.
        if (level.getThunderLevel(1F) != 0F) {
            // This is checked every tick, so thunder from any source is cleared on the next one.
            level.setThunderLevel(0F);
            level.oThunderLevel = 0F;
            level.getServer().getPlayerList().broadcastAll(
                    new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, 0F),
                    level.dimension());
        }
    }
}
