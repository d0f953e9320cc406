// Part of the stand-in for the game.
package net.minecraft.world;

public interface MenuProvider {
}
