// Part of the stand-in for the game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item: an item or a block. */
public interface ItemLike {
    Item asItem();
}
