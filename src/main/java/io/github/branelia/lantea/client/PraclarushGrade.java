package io.github.branelia.lantea.client;

import io.github.branelia.lantea.integration.iris.ShaderPacks;

import net.minecraft.client.Minecraft;

/** Tints the screen maroon while in the Praclarush dimension. */
public final class PraclarushGrade {
    /** The tint used while a shader pack is in use. */
    private static final float[] WITH_PACK = {0.68F, 0.38F, 0.26F};

    /** The tint used without a shader pack. */
    private static final float[] PLAIN = {0.74F, 0.5F, 0.4F};

    private PraclarushGrade() {}

    /** Tints the frame maroon in Praclarush, dimmed further by the haze's darkness. */
    public static void draw() {
        Minecraft minecraft = Minecraft.getInstance();
        // Compares the dimension by its string form.
        if (minecraft.level == null
                || !"lantea:praclarush"
                        .equals(minecraft.level.dimension().location().toString())) {
            return;
        }

        float[] tint = ShaderPacks.inUse() ? WITH_PACK : PLAIN;
        // With no darkness the tint is used as is. At darkness 0.45 the light is 0.55, so the
        // plain red becomes 0.74 × 0.55 ≈ 0.41.
        float light = (float) (1.0 - PraclarushHazeView.darkness(minecraft));
        ScreenTint.multiply(tint[0] * light, tint[1] * light, tint[2] * light);
    }
}
