// Part of the stand-in for the game.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float DEGREES = (float) Math.PI / 180.0F;
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + entity.getEyeHeight(),
                entity.zo + (entity.getZ() - entity.zo) * partialTick);
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            // The game shortens this distance where blocks are in the way; here the camera always
            // backs off a fixed four blocks.
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f offset = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + offset.x(), position.y + offset.y(), position.z + offset.z()));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEGREES, -xRot * DEGREES, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
        blockPosition.set(position.x, position.y, position.z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public FogType getFluidInCamera() {
        // Always none here; the game reports the water, lava or powder snow the camera is in.
        return FogType.NONE;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public void reset() {
        level = null;
        entity = null;
        initialized = false;
    }
}
