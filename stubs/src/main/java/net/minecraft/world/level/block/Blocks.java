// Part of the stand-in for the game.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block();
}
