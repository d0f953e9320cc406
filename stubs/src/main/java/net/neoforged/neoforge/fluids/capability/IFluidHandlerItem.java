// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** The fluid handler of an item stack; after filling or draining, the container may have become another stack. */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
