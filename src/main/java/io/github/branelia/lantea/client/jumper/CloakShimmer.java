/*
 * Forwards vertices to a wrapped consumer, moving each x and y by sine waves while z and all other
 * vertex data pass through untouched.
 */
package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

/**
 * Passes vertices on with their x and y shifted and rippled, for the cloak's shimmer.
 */
final class CloakShimmer implements VertexConsumer {
    private final VertexConsumer to;
    private final float shift;
    private final float ripple;
    private final float phase;

    CloakShimmer(VertexConsumer to, float shift, float ripple, float phase) {
        this.to = to;
        this.shift = shift;
        this.ripple = ripple;
        this.phase = phase;
    }

    private double across(double x, double y) {
        // The horizontal offset is the constant shift plus a wave along y; with ripple 0.1 and
        // y*2.3+phase equal to pi/2, x moves by shift+0.1.
        return x + shift + ripple * Mth.sin((float) (y * 2.3 + phase));
    }

    private double up(double x, double y) {
        // The vertical wave runs along x at 0.4 of the horizontal amplitude, with phase scaled by
        // 1.3 so the two waves drift out of step.
        return y + (0.4f * ripple) * Mth.sin((float) (x * 1.7 + phase * 1.3f));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Both offsets use the original x and y, and the wrapped consumer's result is returned, so
        // chained setters go to it directly.
        return to.addVertex((float) across(x, y), (float) up(x, y), z);
    }

    @Override
    public void addVertex(float x, float y, float z, int colour, float u, float v,
                          int overlay, int light, float nx, float ny, float nz) {
        to.addVertex((float) across(x, y), (float) up(x, y), z,
            colour, u, v, overlay, light, nx, ny, nz);
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return to.setColor(r, g, b, a);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return to.setUv(u, v);
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return to.setUv1(u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return to.setUv2(u, v);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return to.setNormal(x, y, z);
    }
}
