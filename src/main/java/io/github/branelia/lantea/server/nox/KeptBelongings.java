package io.github.branelia.lantea.server.nox;

import io.github.branelia.lantea.item.OldItemStacks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps a player's inventory and experience through a death on P3X-774 and gives them back
 * on respawn, instead of dropping them.
 */
public final class KeptBelongings {

    /**
     * Held in the player's persisted data so it survives a death. Removed before it is restored,
     * and before it could reach anyone else.
     */
    private static final String KEPT = "lantea:kept_on_p3x774";

    /**
     * Kept entries with a lower Version are dropped on respawn, so raising this discards
     * belongings set aside under an older value.
     */
    private static final int VERSION = 1;

    private KeptBelongings() {}

    /**
     * On P3X-774, unless inventories are kept anyway, sets the inventory and experience aside
     * so that nothing drops.
     */
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.isSpectator() || !player.level().dimension().equals(NoxSites.NOX)) return;
        // When the game rule already keeps inventories, nothing is set aside and the usual death
        // handling runs.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;

        CompoundTag kept = new CompoundTag();
        kept.putInt("Version", VERSION);
        // The saved list carries each stack's slot, so loading it back puts items where they were.
        kept.put("Items", player.getInventory().save(new ListTag()));
        kept.putInt("XpLevel", player.experienceLevel);
        kept.putFloat("XpProgress", player.experienceProgress);
        kept.putInt("XpTotal", player.totalExperience);
        // Stored before the inventory is cleared; in the other order an empty list would be kept.
        persisted(player).put(KEPT, kept);

        // With the inventory empty there is nothing left to drop, and no experience orbs are
        // dropped either.
        player.getInventory().clearContent();
        player.skipDropExperience();
    }

    /** Put back what {@link #onDeath} set aside — only on the death respawn, never a dimension change. */
    public static void onClone(PlayerEvent.Clone event) {
        // Other clones leave the stored entry as it is.
        if (!event.isWasDeath()) return;
        Player original = event.getOriginal();
        Player player = event.getEntity();
        // A missing entry reads as an empty compound, which restores nothing.
        CompoundTag kept = persisted(original).getCompound(KEPT);
        // Removed from both players before restoring, so no later clone finds the same belongings
        // to give back twice.
        persisted(original).remove(KEPT);
        persisted(player).remove(KEPT);
        if (kept.isEmpty() || kept.getInt("Version") < VERSION) return;

        // Remap items saved by older builds.
        var items = kept.getList("Items", Tag.TAG_COMPOUND);
        var upgraded = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            upgraded.add(OldItemStacks.stack(items.getCompound(slot)));
        }
        // Loading empties the respawned inventory before filling the saved slots.
        player.getInventory().load(upgraded);
        player.experienceLevel = kept.getInt("XpLevel");
        player.experienceProgress = kept.getFloat("XpProgress");
        player.totalExperience = kept.getInt("XpTotal");
    }

    /**
     * The player's persisted data compound, created if missing.
     */
    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Created first so that writes into the returned compound land in the player's data rather
        // than in a detached tag.
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
