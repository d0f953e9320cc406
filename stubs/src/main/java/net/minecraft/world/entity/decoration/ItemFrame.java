// Part of the stand-in for the game.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
