package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;

/**
 * Draws baked quads of the chair's OBJ materials, either with the caller's shading and light or
 * as an unshaded, full-bright glow.
 */
public final class ObjMaterialRenderer {
    private ObjMaterialRenderer() {
    }

    /** No shading on any vertex. */
    private static final float[] UNSHADED = {1.0F, 1.0F, 1.0F, 1.0F};
    /** The full-bright packed light for every vertex. */
    private static final int[] FULL_BRIGHT = {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0};

    /** Draws one quad untinted, with the given per-vertex brightness and light. */
    public static void drawQuad(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad,
                                float[] brightness, int[] light, int overlay) {
        // `brightness` and `light` need one entry per quad vertex, four in all.
        consumer.putBulkData(pose, quad, brightness, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay, true);
    }

    /** Draws one quad unshaded at full bright, its colour scaled by the strength given. */
    public static void drawGlow(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad,
                                float strength, int overlay) {
        // Strength scales only the colour channels and alpha stays at 1, so a weaker glow is
        // darker rather than more see-through.
        consumer.putBulkData(pose, quad, UNSHADED, strength, strength, strength, 1.0F,
                FULL_BRIGHT, overlay, true);
    }
}
