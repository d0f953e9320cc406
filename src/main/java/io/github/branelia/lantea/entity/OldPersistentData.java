package io.github.branelia.lantea.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Carries this mod's keys from the old {@code "ForgeData"} compound into {@code "NeoForgeData"}.
 * {@code NeoForgeData} wins wherever both hold a key, so nothing already there is overwritten.
 */
public final class OldPersistentData {

    static final String FORGE = "ForgeData";
    static final String NEOFORGE = "NeoForgeData";
    private static final String OWN_PREFIX = "lantea:";

    private OldPersistentData() {}

    /**
     * Copies {@code "ForgeData"} {@code lantea:*} keys into {@code "NeoForgeData"} where the latter
     * is missing them, on both the entity's own data and its {@code PlayerPersisted} sub-compound.
     */
    public static void carryOver(CompoundTag entity) {
        // Nothing to carry without an old compound; nothing is written then.
        if (!entity.contains(FORGE, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag old = entity.getCompound(FORGE);
        // May be a fresh, detached compound, which is why it is put back when changed.
        CompoundTag now = entity.getCompound(NEOFORGE);
        boolean changed = false;

        for (String key : old.getAllKeys()) {
            // Top-level keys need the "lantea:" prefix; PlayerPersisted keys are matched more
            // broadly by own().
            if (key.startsWith(OWN_PREFIX) && !now.contains(key)) {
                // Copied so the two compounds never share a tag.
                now.put(key, old.get(key).copy());
                changed = true;
            }
        }
        if (old.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            CompoundTag oldKept = old.getCompound("PlayerPersisted");
            CompoundTag kept = now.getCompound("PlayerPersisted");
            boolean keptChanged = false;
            for (String key : oldKept.getAllKeys()) {
                if (own(key) && !kept.contains(key)) {
                    kept.put(key, oldKept.get(key).copy());
                    keptChanged = true;
                }
            }
            if (keptChanged) {
                now.put("PlayerPersisted", kept);
                changed = true;
            }
        }
        // Only written when something was copied, so untouched entities gain no empty compound.
        if (changed) {
            entity.put(NEOFORGE, now);
        }
    }

    /** Whether a {@code PlayerPersisted} key belongs to this mod. */
    private static boolean own(String key) {
        return key.equals("lantea") || key.startsWith("Lantea") || key.startsWith(OWN_PREFIX);
    }
}
