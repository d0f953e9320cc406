// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Walks the mob straight toward the wanted point; there is no collision, so nothing is in the way. */
public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    public void stop() { operation = Operation.WAIT; }

    /**
     * Moves the mob itself each step, acting only on MOVE_TO; the game's control just turns it and
     * sets its speed, leaving motion to the mob's travel.
     */
    public void tick() {
        if (operation != Operation.MOVE_TO) return;
        Vec3 to = new Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
        double distance = to.length();
        if (distance < 1.0E-4) {
            operation = Operation.WAIT;
            return;
        }
        double step = Math.min(distance, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (Math.abs(to.x) > 1.0E-5 || Math.abs(to.z) > 1.0E-5) {
            float yaw = (float) (Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0);
            mob.setYRot(LookControl.rotateTowards(mob.getYRot(), yaw, 90.0F));
            mob.setYBodyRot(mob.getYRot());
        }
        mob.move(MoverType.SELF, to.scale(step / distance));
        if (step >= distance) operation = Operation.WAIT;
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
