// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class FogRenderer {
    private static float fogStart;
    private static float fogEnd = Float.MAX_VALUE;

    /**
     * Only stores the distances for the two getters. The game hands them to the render system and
     * also handles water, lava, powder snow and blindness.
     */
    public static void setupFog(Camera camera, FogMode mode, float farPlaneDistance, boolean nearFog, float partialTick) {
        if (mode == FogMode.FOG_SKY) {
            fogStart = 0.0F;
            fogEnd = farPlaneDistance;
        } else if (nearFog) {
            fogStart = farPlaneDistance * 0.05F;
            fogEnd = Math.min(farPlaneDistance, 192.0F) * 0.5F;
        } else {
            fogStart = farPlaneDistance - Math.clamp(farPlaneDistance / 10.0F, 4.0F, 64.0F);
            fogEnd = farPlaneDistance;
        }
    }

    public static void setupNoFog() {
        fogStart = Float.MAX_VALUE;
        fogEnd = Float.MAX_VALUE;
    }

    public static float fogStart() {
        return fogStart;
    }

    public static float fogEnd() {
        return fogEnd;
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
