// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told when a menu's slots or synced values change. */
public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int index, int value);
}
