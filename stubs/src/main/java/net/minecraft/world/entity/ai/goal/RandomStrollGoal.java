// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected double wantedX, wantedY, wantedZ;
    protected final double speedModifier;
    protected int interval;
    protected boolean forceTrigger;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 120); }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Any passenger blocks a stroll here; the game's goal can also refuse once the mob's
        // no-action time reaches a limit.
        if (mob.isVehicle()) return false;
        if (!forceTrigger && mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        Vec3 position = getPosition();
        if (position == null) return false;
        wantedX = position.x;
        wantedY = position.y;
        wantedZ = position.z;
        forceTrigger = false;
        return true;
    }

    @Nullable
    protected Vec3 getPosition() { return DefaultRandomPos.getPos(mob, 10, 7); }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        super.stop();
    }

    public void trigger() { forceTrigger = true; }
    public void setInterval(int interval) { this.interval = interval; }
}
