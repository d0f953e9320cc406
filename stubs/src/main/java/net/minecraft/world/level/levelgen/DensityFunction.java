// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

public class DensityFunction {
    public static class ContextProvider {
    }
    public static class FunctionContext {
    }
    public static class SimpleFunction {
    }
    public static class SinglePointContext {
    }
    public static class Visitor {
    }
}
