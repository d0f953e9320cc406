// Part of the stand-in for the game.
package net.minecraft.world.item;

public class ItemCooldowns {
    public ItemCooldowns() {}
}
