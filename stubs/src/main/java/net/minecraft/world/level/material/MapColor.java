// Part of the stand-in for the game.
package net.minecraft.world.level.material;

public class MapColor {
    public static class Brightness {
    }
}
