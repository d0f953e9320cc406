// Part of the stand-in for the game.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a trade asks for: a count of one item. */
public record ItemCost(Holder<Item> item, int count, ItemStack itemStack) {
    public ItemCost(ItemLike item) { this(item, 1); }

    public ItemCost(ItemLike item, int count) { this(item.asItem().builtInRegistryHolder(), count, new ItemStack(item, count)); }

    public boolean test(ItemStack stack) { return stack.is(item); }
}
