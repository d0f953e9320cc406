/*
 * Ground navigation whose node evaluator reports any position inside an azalea, or resting on top
 * of one, as BLOCKED. Paths therefore route around the bushes instead of through or over them.
 * Every other position falls back to the standard walking rules, with doors passable.
 */
package io.github.branelia.lantea.entity.nox;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AzaleaBlock;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/** Ground navigation that treats azalea bushes as walls. */
public final class ForestPaths extends GroundPathNavigation {

    public ForestPaths(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // The navigation builds its path finder through this method, so the custom evaluator is
        // installed here and kept in the inherited field.
        this.nodeEvaluator = new Nodes();
        // Lets paths pass through doors.
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    private static final class Nodes extends WalkNodeEvaluator {

        @Override
        public PathType getPathType(PathfindingContext context, int x, int y, int z) {
            BlockPos at = new BlockPos(x, y, z);
            // Both the node's own block and the one beneath are checked, so standing on a bush is
            // refused as well as walking into one. Flowering azaleas are AzaleaBlock instances
            // too.
            if (context.getBlockState(at).getBlock() instanceof AzaleaBlock
                    || context.getBlockState(at.below()).getBlock() instanceof AzaleaBlock) {
                return PathType.BLOCKED;
            }
            return super.getPathType(context, x, y, z);
        }
    }
}
