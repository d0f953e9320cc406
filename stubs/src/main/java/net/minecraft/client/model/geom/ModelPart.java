// Part of the stand-in for the game.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = yScale = zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(poseStack, buffer, packedLight, packedOverlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) for (Cube cube : cubes) cube.compile(poseStack.last(), buffer, packedLight, packedOverlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        private final float[][][] faces;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float dimensionX, float dimensionY,
                float dimensionZ, float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = originX;
            minY = originY;
            minZ = originZ;
            maxX = originX + dimensionX;
            maxY = originY + dimensionY;
            maxZ = originZ + dimensionZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            // Mirroring here only swaps the x bounds; the game's cube also reverses each face's
            // corner order and negates the x of each face's normal.
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            float u0 = texU, u1 = texU + dimensionZ, u2 = texU + dimensionZ + dimensionX,
                    u3 = texU + dimensionZ + dimensionX + dimensionX, u4 = texU + dimensionZ + dimensionX + dimensionZ,
                    u5 = texU + dimensionZ + dimensionX + dimensionZ + dimensionX;
            float v0 = texV, v1 = texV + dimensionZ, v2 = texV + dimensionZ + dimensionY;
            faces = new float[][][] {
                    face(new float[][] {{x1, y0, z1}, {x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}}, u1, v0, u2, v1, texWidth, texHeight, 0, -1, 0),
                    face(new float[][] {{x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}}, u2, v1, u3, v0, texWidth, texHeight, 0, 1, 0),
                    face(new float[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}, u0, v1, u1, v2, texWidth, texHeight, -1, 0, 0),
                    face(new float[][] {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, u1, v1, u2, v2, texWidth, texHeight, 0, 0, -1),
                    face(new float[][] {{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}, u2, v1, u4, v2, texWidth, texHeight, 1, 0, 0),
                    face(new float[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}, u4, v1, u5, v2, texWidth, texHeight, 0, 0, 1)};
        }

        private static float[][] face(float[][] corners, float u0, float v0, float u1, float v1, float texWidth,
                float texHeight, float nx, float ny, float nz) {
            float[][] out = new float[5][];
            float[][] uv = {{u1, v0}, {u0, v0}, {u0, v1}, {u1, v1}};
            for (int i = 0; i < 4; i++)
                out[i] = new float[] {corners[i][0] / 16.0F, corners[i][1] / 16.0F, corners[i][2] / 16.0F,
                        uv[i][0] / texWidth, uv[i][1] / texHeight};
            out[4] = new float[] {nx, ny, nz};
            return out;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            for (float[][] face : faces) {
                Vector3f normal = pose.transformNormal(face[4][0], face[4][1], face[4][2], new Vector3f());
                for (int i = 0; i < 4; i++) {
                    Vector4f at = pose.pose().transform(new Vector4f(face[i][0], face[i][1], face[i][2], 1.0F));
                    buffer.addVertex(at.x(), at.y(), at.z(), color, face[i][3], face[i][4], packedOverlay, packedLight,
                            normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
