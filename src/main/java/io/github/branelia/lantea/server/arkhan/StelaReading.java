package io.github.branelia.lantea.server.arkhan;

import io.github.branelia.lantea.core.arkhan.Chronicle;
import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Tracks, per player, which line of each stela they read next, cycling through the lines in order.
 */
public final class StelaReading {

    /**
     * One counter per stela for each player, sized by Chronicle.stelae(), so stela must lie in 0
     * to stelae() minus one. The map is concurrent, and each array is guarded by locking on it.
     */
    private static final Map<UUID, int[]> READ = new ConcurrentHashMap<>();

    private StelaReading() {
    }

    /**
     * The reader's next line of this stela, in order, wrapping around.
     */
    public static Component next(Player player, int stela) {
        int[] read = READ.computeIfAbsent(player.getUUID(), id -> new int[Chronicle.stelae()]);
        // Guard the reader's counters, then advance to the next line.
        int line;
        synchronized (read) {
            // The modulo keeps the index in range even when the stored count has reached the line
            // count. With three lines the reads go 0, 1, 2, 0.
            line = read[stela] % Chronicle.lines(stela);
            read[stela] = line + 1;
        }
        return line(player, stela, line);
    }

    /**
     * One numbered line of a stela, worded for the reader.
     */
    public static Component line(Player player, int stela, int line) {
        // Gene carriers read a different wording.
        boolean blood = AncientGenes.carries(player);
        String key = Chronicle.key(stela, line, blood);
        if (stela == 7 && line == 0) {
            // Points the reader towards the ship with a pace count and a compass direction.
            SiteLayout.Offset way = Chronicle.toShip(stela);
            return Component.translatable(
                    key,
                    Chronicle.paces(way),
                    Component.translatable("lantea.compass." + Chronicle.point(way))
            );
        }
        if (stela == 8 && line == 1) {
            // This line names the reader.
            return Component.translatable(key, player.getName());
        }
        return Component.translatable(key);
    }

    /**
     * Drops a reader's progress so every stela starts from its first line again.
     */
    public static void forget(UUID player) {
        READ.remove(player);
    }
}
