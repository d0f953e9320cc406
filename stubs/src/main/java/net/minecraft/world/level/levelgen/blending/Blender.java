// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.blending;

/** Blending with old-version chunks; there are none, so the blender leaves everything as it is. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() { return EMPTY; }
}
