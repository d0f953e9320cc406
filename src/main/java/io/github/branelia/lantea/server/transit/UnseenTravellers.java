package io.github.branelia.lantea.server.transit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Players hidden from others while they travel through a gate, shown again a few ticks after
 * they are no longer held in transit.
 */
public final class UnseenTravellers {

    /** Ticks a traveller stays hidden after leaving transit. */
    static final int SETTLE_TICKS = 3;

    /** Marks a traveller still in transit, with no reveal time yet. */
    private static final long INSIDE = Long.MAX_VALUE;

    /**
     * Player id to reveal tick. Static and unlocked, so it is shared by the whole server and must
     * be used only on the server thread.
     */
    private static final Map<UUID, Long> UNSEEN = new HashMap<>();

    private UnseenTravellers() {}

    public static boolean hides(Entity entity) {
        // Checks every entity by id, not only players; the isEmpty test skips the lookup while
        // nobody is hidden.
        return !UNSEEN.isEmpty() && UNSEEN.containsKey(entity.getUUID());
    }

    public static void hide(ServerPlayer player) {
        // Overwrites any pending reveal tick, so hiding again during the settle delay keeps the
        // player hidden until release.
        UNSEEN.put(player.getUUID(), INSIDE);
        // Refresh tracking so players who already see this one stop seeing them.
        retell(player);
    }

    /** Schedules an already hidden player to be shown again after the settle delay. */
    public static void showSoon(ServerPlayer player) {
        // Does nothing for a player who is not hidden. Example: at tick 200 the player is revealed
        // at tick 203.
        UNSEEN.computeIfPresent(player.getUUID(),
                (id, until) -> player.server.getTickCount() + (long) SETTLE_TICKS);
    }

    public static void tick(MinecraftServer server) {
        if (UNSEEN.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        List<UUID> due = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : UNSEEN.entrySet()) {
            var player = server.getPlayerList().getPlayer(entry.getKey());
            // INSIDE is never reached by now, so such an entry stays until the player leaves
            // transit or the server.
            if (entry.getValue() > now && player != null) {
                // A player no longer held in transit gets a reveal time even if nobody called showSoon.
                if (entry.getValue() == INSIDE && !InTransit.held(player)) {
                    entry.setValue(now + SETTLE_TICKS);
                }
                continue;
            }
            // Due, or the player has left the server.
            due.add(entry.getKey());
        }
        // Removal is done after the loop, since removing during iteration would throw
        // ConcurrentModificationException.
        for (UUID id : due) {
            UNSEEN.remove(id);
            var player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                retell(player);
            }
        }
    }

    public static void clear() {
        UNSEEN.clear();
    }

    /**
     * Makes the chunk source update the player's tracking, so other players' views of them
     * are refreshed.
     */
    private static void retell(ServerPlayer player) {
        // Does nothing for a player who is removed or not listed in their own level.
        if (player.isRemoved() || !(player.level() instanceof ServerLevel level)
                || !level.players().contains(player)) {
            return;
        }
        level.getChunkSource().move(player);
    }
}
