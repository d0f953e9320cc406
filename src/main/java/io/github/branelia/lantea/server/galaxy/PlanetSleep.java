package io.github.branelia.lantea.server.galaxy;

import io.github.branelia.lantea.core.galaxy.PlanetDays;
import io.github.branelia.lantea.server.athos.AthosClockKeeper;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;

/**
 * Sleeping on a planet with its own day length lasts until the planet's next
 * sunrise: the overworld clock is set to that sunrise, corrected by the
 * level's clock shift.
 */
public final class PlanetSleep {

    private PlanetSleep() {}

    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() == Level.OVERWORLD) return;

        // The day length is looked up by the dimension type's effects location, not by the
        // dimension id.
        OptionalInt length = PlanetDays.length(level.dimensionType().effectsLocation().toString());
        if (length.isEmpty()) return;

        // Only jump when every player elsewhere is sleeping, spectating,
        // or in a dimension with fixed time.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Players in this level are not checked here; only players elsewhere can block the
            // jump.
            boolean here = player.level() == level;
            if (!here && !player.isSpectator() && !player.isSleeping()
                    && !player.level().dimensionType().hasFixedTime()) {
                return;
            }
        }

        long shift = AthosClockKeeper.shift(level);
        long sunrise = PlanetDays.nextSunrise(level.getDayTime(), length.getAsInt());
        // Subtracting the shift makes the planet clock land on sunrise. For example, with sunrise
        // at 24000 and a shift of 1000, the overworld is set to 23000.
        level.getServer().overworld().setDayTime(sunrise - shift);
    }
}
