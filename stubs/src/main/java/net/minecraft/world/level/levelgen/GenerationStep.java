// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public static class Carving {
    }
    public static class Decoration {
    }
}
