// Part of the stand-in for the game.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
