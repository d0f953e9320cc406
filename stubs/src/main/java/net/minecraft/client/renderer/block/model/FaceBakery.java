// Part of the stand-in for the game.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Bakes a face into four vertices of eight ints (position, white, sprite u and v, zero light,
 * packed normal), turned by the element rotation, then by the model state about the block centre.
 */
public class FaceBakery {
    public BakedQuad bakeQuad(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite, Direction facing,
            ModelState transform, BlockElementRotation partRotation, boolean shade) {
        BlockFaceUV uv = face.uv();
        if (uv.uvs == null) uv.setMissingUv(defaultUvs(from, to, facing));
        float[][] corners = corners(from, to, facing);
        Matrix4f rotation = transform.getRotation();
        int[] vertices = new int[32];
        Vector3f normal = new Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        rotation.transformDirection(normal);
        int packedNormal = pack(normal.x()) | pack(normal.y()) << 8 | pack(normal.z()) << 16;
        for (int i = 0; i < 4; i++) {
            Vector3f position = new Vector3f(corners[i][0] / 16.0F, corners[i][1] / 16.0F, corners[i][2] / 16.0F);
            // Rescale and uv lock are ignored, unlike the game, which stretches rotated elements
            // back to full size and recomputes uvs for locked models.
            if (partRotation != null) rotatePart(position, partRotation);
            position.sub(0.5F, 0.5F, 0.5F);
            rotation.transformPosition(position);
            position.add(0.5F, 0.5F, 0.5F);
            int at = i * 8;
            vertices[at] = Float.floatToRawIntBits(position.x());
            vertices[at + 1] = Float.floatToRawIntBits(position.y());
            vertices[at + 2] = Float.floatToRawIntBits(position.z());
            vertices[at + 3] = -1;
            vertices[at + 4] = Float.floatToRawIntBits(sprite.getU(uv.getU(i) / 16.0F));
            vertices[at + 5] = Float.floatToRawIntBits(sprite.getV(uv.getV(i) / 16.0F));
            vertices[at + 6] = 0;
            vertices[at + 7] = packedNormal;
        }
        Direction direction = Direction.getNearest(normal.x(), normal.y(), normal.z());
        return new BakedQuad(vertices, face.tintIndex(), direction, sprite, shade);
    }

    private static int pack(float value) {
        return (byte) Math.round(Math.clamp(value, -1.0F, 1.0F) * 127.0F) & 0xFF;
    }

    private static void rotatePart(Vector3f position, BlockElementRotation rotation) {
        Vector3f origin = new Vector3f(rotation.origin()).div(16.0F);
        float angle = (float) Math.toRadians(rotation.angle());
        Matrix4f turn = new Matrix4f();
        switch (rotation.axis().name()) {
            case "X" -> turn.rotateX(angle);
            case "Y" -> turn.rotateY(angle);
            default -> turn.rotateZ(angle);
        }
        position.sub(origin);
        turn.transformPosition(position);
        position.add(origin);
    }

    private static float[] defaultUvs(Vector3f from, Vector3f to, Direction facing) {
        return switch (facing.name()) {
            case "DOWN" -> new float[] {from.x(), 16.0F - to.z(), to.x(), 16.0F - from.z()};
            case "UP" -> new float[] {from.x(), from.z(), to.x(), to.z()};
            case "NORTH" -> new float[] {16.0F - to.x(), 16.0F - to.y(), 16.0F - from.x(), 16.0F - from.y()};
            case "SOUTH" -> new float[] {from.x(), 16.0F - to.y(), to.x(), 16.0F - from.y()};
            case "WEST" -> new float[] {from.z(), 16.0F - to.y(), to.z(), 16.0F - from.y()};
            default -> new float[] {16.0F - to.z(), 16.0F - to.y(), 16.0F - from.z(), 16.0F - from.y()};
        };
    }

    private static float[][] corners(Vector3f from, Vector3f to, Direction facing) {
        float x0 = from.x(), y0 = from.y(), z0 = from.z(), x1 = to.x(), y1 = to.y(), z1 = to.z();
        return switch (facing.name()) {
            case "DOWN" -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case "UP" -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case "NORTH" -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case "SOUTH" -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case "WEST" -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            default -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
    }
}
