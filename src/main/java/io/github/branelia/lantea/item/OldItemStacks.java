package io.github.branelia.lantea.item;

import com.mojang.serialization.Dynamic;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;

/**
 * Translates item data written by Minecraft 1.20.1 into the current version's form
 */
public final class OldItemStacks {
    /** The data version of Minecraft 1.20.1, which old stacks are upgraded from */
    private static final int MINECRAFT_1_20_1 = 3465;

    private OldItemStacks() {}

    /**
     * The same stack in this version's form. A stack that still has the old numeric {@code Count}
     * and no {@code count} is run through the data fixer; any key other than {@code id},
     * {@code Count} and {@code tag} that the fixed stack lacks is carried over as it was found.
     */
    public static CompoundTag stack(CompoundTag stack) {
        // A stack already in the new form, or without a numeric Count, comes back as the same
        // instance, uncopied.
        if (!stack.contains("Count", Tag.TAG_ANY_NUMERIC) || stack.contains("count"))
            return stack;
        // The fixer works on a copy, so the caller's tag is left untouched. It upgrades from the
        // 1.20.1 data version to the running one.
        CompoundTag upgraded = (CompoundTag) DataFixers.getDataFixer().update(References.ITEM_STACK,
                new Dynamic<>(NbtOps.INSTANCE, stack.copy()), MINECRAFT_1_20_1,
                SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
        for (String key : stack.getAllKeys()) {
            // The fixer rewrites id, Count and tag itself. Any other key it dropped is copied back
            // from the input.
            if (!key.equals("id") && !key.equals("Count") && !key.equals("tag") && !upgraded.contains(key))
                upgraded.put(key, stack.get(key).copy());
        }
        return upgraded;
    }

    /**
     * The same item handler with every stack in its {@code Items} list translated by
     * {@link #stack(CompoundTag)}; a handler without that list is returned as it is.
     */
    public static CompoundTag handler(CompoundTag handler) {
        if (!handler.contains("Items", Tag.TAG_LIST))
            return handler;
        // The handler is copied so the input keeps its old stacks.
        CompoundTag out = handler.copy();
        ListTag items = handler.getList("Items", Tag.TAG_COMPOUND);
        ListTag upgraded = new ListTag();
        // Stacks keep their order in the list.
        for (int i = 0; i < items.size(); i++)
            upgraded.add(stack(items.getCompound(i)));
        out.put("Items", upgraded);
        return out;
    }
}
