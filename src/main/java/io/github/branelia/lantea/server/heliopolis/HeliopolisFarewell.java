/*
 * Sends the farewell packet to one player, and on the Heliopolis level checks every LOOK_EVERY
 * ticks which non-spectator players stand in the fortress chamber. The first time a player is
 * found there, a flag is set in the data DamagedDhd persists for them, and later checks skip them.
 */
package io.github.branelia.lantea.server.heliopolis;

import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.HeliopolisFarewellS2C;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Sends the farewell to players, and records when a player first enters the fortress chamber.
 */
public final class HeliopolisFarewell {

    /**
     * Key of that boolean flag in the player's persisted data.
     */
    private static final String ENTERED = "lantea:entered_heliopolis_chamber";

    /** Ticks between checks for players inside the chamber. */
    private static final int LOOK_EVERY = 10;

    private HeliopolisFarewell() {
    }

    static void tell(ServerPlayer player) {
        LanteaNetwork.sendTo(player, new HeliopolisFarewellS2C());
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(HeliopolisStorm.HELIOPOLIS)) {
            return;
        }
        // With LOOK_EVERY at 10, only game times 0, 10, 20 and so on pass.
        if (level.getGameTime() % LOOK_EVERY != 0L) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()
                    || DamagedDhd.persisted(player).getBoolean(ENTERED)
                    || !inChamber(player)) {
                continue;
            }
            DamagedDhd.persisted(player).putBoolean(ENTERED, true);
        }
    }

    private static boolean inChamber(net.minecraft.server.level.ServerPlayer player) {
        // Chamber.inside takes offsets from FortressLayout.ORIGIN, so a player at x 105 with an
        // origin x of 100 is passed 5.
        return Chamber.inside(
                player.getX() - FortressLayout.ORIGIN.x(),
                player.getY() - FortressLayout.ORIGIN.y(),
                player.getZ() - FortressLayout.ORIGIN.z());
    }
}
