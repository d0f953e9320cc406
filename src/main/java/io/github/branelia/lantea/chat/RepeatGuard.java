package io.github.branelia.lantea.chat;

import io.github.branelia.lantea.core.util.QuietRepeats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps the same message from being told twice in a short while.
 *
 * <p>"The same place" is a carved position, and {@link BlockPos#equals} is what answers it.
 */
public final class RepeatGuard {

    // How many ticks to stay quiet about the same carving after telling a player about it once.
    private static final long QUIET_TICKS = 40;

    /**
     * One entry per player, so telling about a second carving forgets the first. Guarded by
     * mayTell being synchronized.
     */
    private static final Map<UUID, Told> LAST = new HashMap<>();

    private record Told(BlockPos carving, long at) {
    }

    private RepeatGuard() {
    }

    /**
     * Whether we may speak now. Asking is telling: the quiet period starts here.
     *
     * <p>Only the most recent carving is remembered per player.
     */
    public static synchronized boolean mayTell(Player player, BlockPos carving) {
        long now = player.level().getGameTime();
        Told last = LAST.get(player.getUUID());
        // A game time earlier than the one recorded never counts as quiet. Told at 100: asked at
        // 139 is quiet, asked at 140 speaks.
        if (last != null && last.carving().equals(carving)
                && now >= last.at() && now - last.at() < QUIET_TICKS) {
            return false;
        }
        // Stored as an immutable position so a mutable BlockPos changed later by the caller cannot
        // alter what is remembered.
        LAST.put(player.getUUID(), new Told(carving.immutable(), now));

        // Prune entries whose quiet period is over once the map grows.
        if (LAST.size() > 256) {
            // Pruning runs only while more than 256 players are held, and keeps every entry still
            // in its quiet period.
            LAST.entrySet().removeIf(e -> now - e.getValue().at() >= QUIET_TICKS);
        }
        return true;
    }
    // Ticks before the same thing may be told again to the same player at the same place.
    public static final long AGAIN_AFTER = 20;

    private static final QuietRepeats<UUID> SAID = new QuietRepeats<>(AGAIN_AFTER);

    /**
     * Whether this player should be told this once more about this position.
     */
    public static boolean mayRepeat(ServerPlayer player, String what, BlockPos where) {
        // A separate memory keyed by message and position. It counts server ticks, not level game
        // time, so it is independent of the LAST map.
        return SAID.mayTell(player.getUUID(), what, where.asLong(), player.server.getTickCount());
    }
}
