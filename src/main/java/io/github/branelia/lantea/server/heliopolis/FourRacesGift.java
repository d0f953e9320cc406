package io.github.branelia.lantea.server.heliopolis;

import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Grants the gift once to a player leaving Heliopolis, and tells them of it when they have arrived.
 */
public final class FourRacesGift {

    // Players who received the gift and are still on their way out of Heliopolis.
    private static final Set<UUID> ON_THE_WAY = new HashSet<>();

    private FourRacesGift() {
    }

    /** Called when a player leaves a dimension; only leaving Heliopolis for another dimension counts. */
    public static void leaving(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to, boolean outAtOnce) {
        // Moving within Heliopolis, or between other dimensions, does nothing.
        if (!from.equals(HeliopolisStorm.HELIOPOLIS) || to.equals(HeliopolisStorm.HELIOPOLIS)) {
            return;
        }
        // When giftOnce returns false, nothing is told or queued.
        if (!AncientGenes.giftOnce(player)) {
            return;
        }
        // Tell now if the player is already out; otherwise wait for arrived.
        if (outAtOnce) {
            HeliopolisFarewell.tell(player);
        } else {
            ON_THE_WAY.add(player.getUUID());
        }
    }

    /** Tells the player of the gift if they were on their way out of Heliopolis. */
    public static void arrived(ServerPlayer player) {
        if (ON_THE_WAY.remove(player.getUUID())) {
            HeliopolisFarewell.tell(player);
        }
    }

    /**
     * Drops a pending tell so a later arrival does not trigger it. Pending tells are held in
     * memory only and are lost on restart.
     */
    public static void lost(ServerPlayer player) {
        ON_THE_WAY.remove(player.getUUID());
    }
}
