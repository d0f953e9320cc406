// Part of the stand-in for the game.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public float getWalkTargetValue(BlockPos pos) { return 0.0F; }
    public boolean isPathFinding() { return !getNavigation().isDone(); }
    /**
     * A recent hit counts as panicking here; the game checks running panic goals.
     */
    public boolean isPanicking() { return getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < 100; }
}
