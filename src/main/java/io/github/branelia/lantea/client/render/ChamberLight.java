package io.github.branelia.lantea.client.render;

import net.minecraft.client.renderer.LightTexture;

/**
 * Light adjustments for the chamber around the chair.
 */
final class ChamberLight {
    private static final int LIFT = 3;

    private ChamberLight() {}

    /**
     * Raises the block light by {@link #LIFT}, capped at 15; the sky light is kept.
     */
    static int lift(int packed) {
        // Block 14 becomes 15, not 17; block 4 becomes 7.
        return LightTexture.pack(Math.min(15, LightTexture.block(packed) + LIFT), LightTexture.sky(packed));
    }

    /**
     * Floors the block light at the walls' block light; the sky light is kept.
     */
    static int atLeastWalls(int packed) {
        // Block 2 is raised to 5; block 9 stays 9.
        return LightTexture.pack(Math.max(LightTexture.block(WALLS), LightTexture.block(packed)),
                LightTexture.sky(packed));
    }

    /**
     * The walls' light: block light 5, no sky light.
     */
    static final int WALLS = LightTexture.pack(5, 0);
}
