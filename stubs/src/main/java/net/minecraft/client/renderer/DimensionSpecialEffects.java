// Part of the stand-in for the game.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    public static class SkyType {
    }
}
