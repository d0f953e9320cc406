package io.github.branelia.lantea.server.gene;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.gene.AncientGene;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Reads and writes a player's gene and therapy in their persisted data. */
public final class AncientGenes {

    private static final String ROOT = "lantea";
    private static final String NATURAL = "AncientGene";
    private static final String ROLLED = "AncientGeneRolled";
    private static final String THERAPY = "AncientGeneTherapy";
    private static final String THERAPY_AT = "AncientGeneTherapyAt";
    private static final String GIFT = "AncientGeneGift";

    private AncientGenes() {
    }

    /** The bearer's effective gene strength, the stronger of the natural gene and any treatment. */
    public static int strength(Player player) {
        if (LanteaConfig.everyoneCarriesGene()) {
            // The config override ignores stored data and always gives full strength.
            return 100;
        }
        return Math.max(natural(player), therapy(player));
    }

    /** Whether the player carries the gene, naturally or through a treatment. */
    public static boolean carries(Player player) {
        return strength(player) > 0;
    }

    /** Whether the gene the player is using comes from a treatment rather than their birth. */
    public static boolean fromTherapy(Player player) {
        // Strictly greater, so a tie counts as natural; under the override nothing comes from
        // therapy.
        return !LanteaConfig.everyoneCarriesGene() && therapy(player) > natural(player);
    }

    private static int natural(Player player) {
        // A missing key reads as 0, so an unrolled player has no natural gene.
        return data(player).getInt(NATURAL);
    }

    private static int therapy(Player player) {
        CompoundTag data = data(player);
        // The stored dose fades with game time since THERAPY_AT.
        return AncientGene.faded(data.getInt(THERAPY), data.getLong(THERAPY_AT), player.level().getGameTime());
    }

    /**
     * Gives the bearer an exact natural gene strength, clamped to 0..100, and clears any therapy.
     * Rolls count as done, so this is never later randomized away.
     */
    public static void setStrength(Player player, int strength) {
        CompoundTag data = data(player);
        // Clamped: 150 is stored as 100, -5 as 0.
        data.putInt(NATURAL, Math.max(0, Math.min(100, strength)));
        data.putBoolean(ROLLED, true);
        data.remove(THERAPY);
        data.remove(THERAPY_AT);
        save(player, data);
    }

    /** Rolls a player's natural gene once, the first time it is asked for. */
    public static void rollOnce(Player player) {
        CompoundTag data = data(player);
        // A separate flag because a rolled gene may be 0, which cannot be told apart from no roll.
        if (data.getBoolean(ROLLED)) {
            return;
        }
        data.putInt(NATURAL, AncientGene.atBirth(player.getRandom()::nextDouble, LanteaConfig.naturalGeneChance()));
        data.putBoolean(ROLLED, true);
        save(player, data);
    }

    /**
     * Gives a bearer a treatment's worth of the gene. A positive dose replaces the stored therapy and
     * its start time rather than stacking. Returns the dose.
     */
    public static int treat(Player player) {
        // The natural gene is settled first so a treatment never leaves it unrolled.
        rollOnce(player);
        int strength = AncientGene.dose(player.getRandom()::nextDouble);
        // A zero dose leaves any existing therapy in place.
        if (strength > 0) {
            CompoundTag data = data(player);
            data.putInt(THERAPY, strength);
            data.putLong(THERAPY_AT, player.level().getGameTime());
            save(player, data);
        }
        return strength;
    }

    /**
     * Gives a bearer a full-strength therapy, once. Returns {@code false} if it was already given.
     */
    public static boolean giftOnce(Player player) {
        rollOnce(player);
        CompoundTag data = data(player);
        if (data.getBoolean(GIFT)) {
            return false;
        }
        // Marked apart from THERAPY, so a later treatment that overwrites the therapy does not
        // allow a second gift.
        data.putBoolean(GIFT, true);
        // Set it, not add to it.
        data.putInt(THERAPY, 100);
        data.putLong(THERAPY_AT, player.level().getGameTime());
        save(player, data);
        return true;
    }

    /** Lowers the player's gene by {@code percent}, never below nothing, and returns what is left. */
    public static int weaken(Player player, int percent) {
        CompoundTag data = data(player);
        // A negative percent counts as 0: strength 80 lowered by 30 leaves 50.
        int left = Math.max(0, strength(player) - Math.max(0, percent));
        if (data.getInt(NATURAL) > left) {
            data.putInt(NATURAL, left);
        }
        int therapy = therapy(player);
        if (therapy > left) {
            // The stored dose is cut by the faded excess: stored 90 fading to 60, with 40 left,
            // becomes 70.
            data.putInt(THERAPY, data.getInt(THERAPY) - (therapy - left));
        }
        save(player, data);
        return left;
    }

    private static CompoundTag data(Player player) {
        // getCompound yields a fresh empty tag when a key is missing, so edits reach the player
        // only through save.
        return player.getPersistentData().getCompound("PlayerPersisted").getCompound(ROOT);
    }

    private static void save(Player player, CompoundTag data) {
        // Both levels are written back, since either may be a detached empty tag.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        persisted.put(ROOT, data);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
