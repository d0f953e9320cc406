// Part of the stand-in for the game.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A player's progress on every advancement, kept while the server runs, and sent to his client as it changes. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    /** The advancements his client has been sent, which the game's rule lets him see. */
    private final Set<AdvancementHolder> visible = new HashSet<>();
    private final Set<AdvancementHolder> progressChanged = new LinkedHashSet<>();
    private final Set<AdvancementHolder> rootsToUpdate = new LinkedHashSet<>();
    private boolean isFirstPacket = true;
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public void setPlayer(ServerPlayer player) { this.player = player; }
    public ServerPlayer getPlayer() { return player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(a.value().requirements());
            return p;
        });
    }

    /** Grants a criterion; true when it was not done before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress progress = getOrStartProgress(advancement);
        boolean wasDone = progress.isDone();
        boolean granted = progress.grantProgress(criterion);
        if (granted) progressChanged.add(advancement);
        if (!wasDone && progress.isDone()) markForVisibilityUpdate(advancement);
        return granted;
    }

    public boolean revoke(AdvancementHolder advancement, String criterion) {
        AdvancementProgress progress = getOrStartProgress(advancement);
        boolean wasDone = progress.isDone();
        boolean revoked = progress.revokeProgress(criterion);
        if (revoked) progressChanged.add(advancement);
        if (wasDone && !progress.isDone()) markForVisibilityUpdate(advancement);
        return revoked;
    }

    /**
     * The advancements were read again: his progress goes over to the new ones of the same ids (on the criteria they
     * still have), and his client is sent them all anew.
     */
    public void reload(ServerAdvancementManager manager) {
        Map<AdvancementHolder, AdvancementProgress> kept = new LinkedHashMap<>();
        progress.forEach((old, p) -> {
            AdvancementHolder now = manager.get(old.id());
            if (now == null) return;
            p.update(now.value().requirements());
            kept.put(now, p);
        });
        progress.clear();
        visible.clear();
        progressChanged.clear();
        rootsToUpdate.clear();
        isFirstPacket = true;
        kept.forEach((advancement, p) -> {
            progress.put(advancement, p);
            progressChanged.add(advancement);
            markForVisibilityUpdate(advancement);
        });
    }

    /**
     * Sends his client what changed since the last time: the advancements he now sees or no longer sees in the trees
     * whose progress changed, and the progress on those he sees (all anew the first time).
     */
    public void flushDirty(ServerPlayer player) {
        if (isFirstPacket || !rootsToUpdate.isEmpty() || !progressChanged.isEmpty()) {
            Set<AdvancementHolder> added = new LinkedHashSet<>();
            Set<ResourceLocation> removed = new LinkedHashSet<>();
            for (AdvancementHolder root : rootsToUpdate) {
                AdvancementHolder current = player.server.getAdvancements().get(root.id());
                if (current != null) updateVisibility(current, new ArrayList<>(), added, removed);
            }
            rootsToUpdate.clear();
            Map<ResourceLocation, AdvancementProgress> sent = new LinkedHashMap<>();
            for (AdvancementHolder advancement : progressChanged) if (visible.contains(advancement)) sent.put(advancement.id(), progress.get(advancement));
            progressChanged.clear();
            if ((!sent.isEmpty() || !added.isEmpty() || !removed.isEmpty()) && player.connection != null)
                player.connection.sendToClient(new ClientboundUpdateAdvancementsPacket(isFirstPacket, added, removed, sent));
        }
        isFirstPacket = false;
    }

    /** The tree of the advancement is looked at again on the next flush. */
    private void markForVisibilityUpdate(AdvancementHolder advancement) {
        ServerAdvancementManager manager = player.server.getAdvancements();
        AdvancementHolder root = advancement;
        for (Optional<ResourceLocation> parent = root.value().parent(); parent.isPresent() && manager.get(parent.get()) != null;
             parent = root.value().parent()) root = manager.get(parent.get());
        rootsToUpdate.add(root);
    }

    private enum VisibilityRule { SHOW, HIDE, NO_CHANGE }

    /**
     * The game's rule, down the tree: an advancement is seen when it or one below it is done, or else when the nearest of
     * it, its parent and its grandparent that decides says show (done, with a display); one without a display or hidden
     * and not done hides. Who newly sees it or no longer does is noted; returns whether it or one below it is done.
     */
    private boolean updateVisibility(AdvancementHolder advancement, List<VisibilityRule> rules, Set<AdvancementHolder> added,
                                     Set<ResourceLocation> removed) {
        boolean done = getOrStartProgress(advancement).isDone();
        Optional<DisplayInfo> display = advancement.value().display();
        rules.add(display.isEmpty() ? VisibilityRule.HIDE : done ? VisibilityRule.SHOW
                : display.get().isHidden() ? VisibilityRule.HIDE : VisibilityRule.NO_CHANGE);
        boolean doneHereOrBelow = done;
        for (AdvancementHolder child : List.copyOf(player.server.getAdvancements().getAllAdvancements())) {
            if (child.value().parent().filter(advancement.id()::equals).isPresent())
                doneHereOrBelow |= updateVisibility(child, rules, added, removed);
        }
        boolean seen = doneHereOrBelow;
        for (int i = rules.size() - 1; !seen && i >= Math.max(0, rules.size() - 3); i--) {
            if (rules.get(i) == VisibilityRule.HIDE) break;
            seen = rules.get(i) == VisibilityRule.SHOW;
        }
        rules.remove(rules.size() - 1);
        if (seen) {
            if (visible.add(advancement)) {
                added.add(advancement);
                progressChanged.add(advancement);
            }
        } else if (visible.remove(advancement)) {
            removed.add(advancement.id());
        }
        return doneHereOrBelow;
    }
}
