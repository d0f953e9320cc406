package io.github.branelia.lantea.client;

import io.github.branelia.lantea.integration.iris.ShaderPacks;

import net.minecraft.client.Minecraft;

/** Warms the frame in Pxy887 while a shader pack is in use. */
public final class Pxy887Grade {
    /** The warm tint. */
    private static final float[] TONE = {1.0F, 0.94F, 0.82F};

    private Pxy887Grade() {}

    /** Applies the tint in Pxy887 while a shader pack is in use. */
    public static void draw() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a shader pack the frame is left untouched, even in Pxy887.
        if (!Pxy887HazeView.onPxy(minecraft.level) || !ShaderPacks.inUse()) {
            return;
        }
        // Red is kept and green and blue lowered, which warms the frame.
        ScreenTint.multiply(TONE[0], TONE[1], TONE[2]);
    }
}
