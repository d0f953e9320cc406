// Part of the stand-in for the game.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's record, this stub carries no attachment points, so scale and withEyeHeight
 * copy only size, eye height and the fixed flag.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }

    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public EntityDimensions scale(float factor) { return scale(factor, factor); }

    public EntityDimensions scale(float widthFactor, float heightFactor) {
        return fixed || widthFactor == 1.0F && heightFactor == 1.0F ? this
                : new EntityDimensions(width * widthFactor, height * heightFactor, eyeHeight * heightFactor, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }
}
