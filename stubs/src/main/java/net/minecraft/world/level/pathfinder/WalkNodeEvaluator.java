// Part of the stand-in for the game.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return context.getPathTypeFromState(x, y, z);
    }
}
