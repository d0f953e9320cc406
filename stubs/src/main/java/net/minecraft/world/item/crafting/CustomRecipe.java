// Part of the stand-in for the game.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** A crafting recipe written in code, whose result depends on the grid. */
public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;

    public CustomRecipe(CraftingBookCategory category) { this.category = category; }

    @Override
    public boolean isSpecial() { return true; }

    @Override
    public CraftingBookCategory category() { return category; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
}
