// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX, posY, posZ;
    protected boolean isRunning;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    /**
     * A burning mob here just picks a random spot; the game's goal first looks for nearby water to
     * run to.
     */
    @Override
    public boolean canUse() {
        if (!shouldPanic()) return false;
        return findRandomPosition();
    }

    protected boolean shouldPanic() { return mob.getLastHurtByMob() != null || mob.isOnFire(); }

    protected boolean findRandomPosition() {
        Vec3 position = DefaultRandomPos.getPos(mob, 5, 4);
        if (position == null) return false;
        posX = position.x;
        posY = position.y;
        posZ = position.z;
        return true;
    }

    public boolean isRunning() { return isRunning; }

    @Override
    public void start() {
        mob.getNavigation().moveTo(posX, posY, posZ, speedModifier);
        isRunning = true;
    }

    @Override
    public void stop() { isRunning = false; }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
}
