// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory with numbered slots that stacks can be inserted into and extracted from. */
public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts the stack; returns what did not fit (the stack passed is not changed). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount items from the slot; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
