// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setWhiteAlpha(int alpha) {
        return setColor(255, 255, 255, alpha);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Vector3f position) {
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
        return addVertex(pose, position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f moved = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(moved.x(), moved.y(), moved.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f turned = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(turned.x(), turned.y(), turned.z());
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, alpha,
                new int[] {packedLight, packedLight, packedLight, packedLight}, packedOverlay, false);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay, boolean readExistingColor) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, alpha,
                new int[] {packedLight, packedLight, packedLight, packedLight}, packedOverlay, readExistingColor);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
            float blue, float alpha, int[] lightmap, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        // The normal comes here from the cross product of the first three corners and falls back
        // to straight up when they are collinear or a vertex has fewer than eight ints, and then
        // nothing is added; the game instead uses the normal of the quad's face direction.
        Vector3f normal = new Vector3f(0.0F, 1.0F, 0.0F);
        if (stride >= 8) {
            Vector3f a = corner(data, 0), b = corner(data, stride), c = corner(data, 2 * stride);
            Vector3f cross = b.sub(a, new Vector3f()).cross(c.sub(a, new Vector3f()));
            if (cross.lengthSquared() > 0) normal.set(cross);
        }
        pose.transformNormal(normal, normal);
        for (int i = 0; i < 4 && stride >= 8; i++) {
            int at = i * stride;
            float x = Float.intBitsToFloat(data[at]), y = Float.intBitsToFloat(data[at + 1]),
                    z = Float.intBitsToFloat(data[at + 2]);
            // Brightness and lightmap indexes are clamped to the last entry, so shorter arrays
            // pass here; the game reads entry i directly and throws on arrays shorter than four.
            float shade = brightness[Math.min(i, brightness.length - 1)];
            float r = red * shade, g = green * shade, b = blue * shade;
            if (readExistingColor) {
                int c = data[at + 3];
                r *= (c & 0xFF) / 255.0F;
                g *= (c >> 8 & 0xFF) / 255.0F;
                b *= (c >> 16 & 0xFF) / 255.0F;
            }
            Vector4f moved = pose.pose().transform(new Vector4f(x, y, z, 1.0F));
            int argb = (int) (alpha * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8
                    | (int) (b * 255.0F);
            addVertex(moved.x(), moved.y(), moved.z(), argb, Float.intBitsToFloat(data[at + 4]),
                    Float.intBitsToFloat(data[at + 5]), packedOverlay, lightmap[Math.min(i, lightmap.length - 1)],
                    normal.x(), normal.y(), normal.z());
        }
    }

    private static Vector3f corner(int[] data, int at) {
        return new Vector3f(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]),
                Float.intBitsToFloat(data[at + 2]));
    }
}
