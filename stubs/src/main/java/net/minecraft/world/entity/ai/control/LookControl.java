// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the head toward the wanted point, at most the given speeds per tick. */
public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 at) { setLookAt(at.x, at.y, at.z); }
    /**
     * Always aims at eye height, where the game aims a non-living entity at its box middle.
     */
    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }
    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }
    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    /**
     * Once the cooldown ends this stub leaves the head where it is; the game's control turns it
     * back toward the body.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), yaw, yMaxRotSpeed));
            }
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
        }
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float delta = (float) (((to - from) % 360.0 + 540.0) % 360.0 - 180.0);
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
