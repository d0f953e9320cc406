// Part of the stand-in for the game.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

/** A player's progress on every advancement, kept while the server runs. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public void setPlayer(ServerPlayer player) { this.player = player; }
    public ServerPlayer getPlayer() { return player; }

    /** Carries the progress over to the advancements of a newly read tree, by id; one no longer there is dropped. */
    public void reload(ServerAdvancementManager manager) {
        Map<AdvancementHolder, AdvancementProgress> old = new LinkedHashMap<>(progress);
        progress.clear();
        old.forEach((advancement, done) -> {
            AdvancementHolder now = manager.get(advancement.id());
            if (now == null) return;
            done.update(now.value().requirements());
            progress.put(now, done);
        });
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(a.value().requirements());
            return p;
        });
    }

    /** Grants a criterion; true when it was not done before. */
    public boolean award(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).grantProgress(criterion); }

    public boolean revoke(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).revokeProgress(criterion); }
}
