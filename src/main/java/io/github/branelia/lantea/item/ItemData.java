package io.github.branelia.lantea.item;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** An item stack's custom data: read as a copy, and edited through {@link #update}. */
public final class ItemData {

    private ItemData() {}

    /** A copy of the stack's custom data, or null when it has none. */
    @Nullable
    public static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    /** Edits the stack's custom data, starting from an empty tag when it has none. */
    public static void update(ItemStack stack, Consumer<CompoundTag> edit) {
        CompoundTag tag = tag(stack);
        if (tag == null) tag = new CompoundTag();
        edit.accept(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
