// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation {
    private boolean avoidSun;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        this.nodeEvaluator = new WalkNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }
    public void setCanPassDoors(boolean canPassDoors) { nodeEvaluator.setCanPassDoors(canPassDoors); }
    /**
     * Stored but never read here; the game trims paths short of sunlit blocks.
     */
    public void setAvoidSun(boolean avoidSun) { this.avoidSun = avoidSun; }
}
