// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.phys.Vec3;

/** Records the target and moves the mob straight toward it; there is no path search. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    @Nullable private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        // A fixed 256 nodes; the game scales this by the mob's follow range.
        this.pathFinder = createPathFinder(Math.max(1, (int) (16 * 16.0F)));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    /**
     * Stored but never read here; in the game it scales the nodes a search may visit.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }
    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    @Nullable public BlockPos getTargetPos() { return targetPos; }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    @Nullable
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    @Nullable
    public Path createPath(BlockPos target, int accuracy) { return createPath(Set.of(target), accuracy); }

    @Nullable
    public Path createPath(Set<BlockPos> targets, int accuracy) {
        if (targets.isEmpty() || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) return null;
        // Only the first target of the set is used; the game searches toward all of them and keeps
        // the best path it finds.
        BlockPos target = targets.iterator().next();
        BlockPos from = mob.blockPosition();
        Node start = new Node(from.getX(), from.getY(), from.getZ());
        Node end = new Node(target.getX(), target.getY(), target.getZ());
        this.targetPos = target;
        this.reachRange = accuracy;
        boolean reaches = canEnter(target);
        if (!reaches || start.equals(end)) return new Path(new java.util.ArrayList<>(java.util.List.of(start)), target, reaches && start.equals(end));
        return new Path(new java.util.ArrayList<>(java.util.List.of(start, end)), target, true);
    }

    /** Whether the mob may stand at the target, as its node evaluator and its path-type maluses judge the block there. */
    private boolean canEnter(BlockPos target) {
        if (nodeEvaluator == null) return true;
        PathType type = nodeEvaluator.getPathType(new PathfindingContext(level, mob), target.getX(), target.getY(), target.getZ());
        return type != PathType.BLOCKED && mob.getPathfindingMalus(type) >= 0.0F;
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(createPath(x, y, z, accuracy), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        if (path.getNodeCount() > 1 && path.getNextNodeIndex() == 0) path.advance();
        return !path.isDone();
    }

    @Nullable public Path getPath() { return path; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    public void tick() {
        if (isDone()) return;
        Node next = path.getNextNode();
        Vec3 at = new Vec3(next.x + 0.5, next.y, next.z + 0.5);
        double dx = at.x - mob.getX(), dz = at.z - mob.getZ(), dy = at.y - mob.getY();
        double close = Math.max(0.5, reachRange);
        if (dx * dx + dz * dz < close * close && Math.abs(dy) < 1.0 + reachRange) {
            path.advance();
            if (isDone()) {
                mob.getMoveControl().stop();
                return;
            }
            next = path.getNextNode();
            at = new Vec3(next.x + 0.5, next.y, next.z + 0.5);
        }
        mob.getMoveControl().setWantedPosition(at.x, at.y, at.z, speedModifier);
    }

    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        path = null;
        mob.getMoveControl().stop();
    }

    protected boolean canUpdatePath() { return true; }
    /**
     * Any block that is not air counts; the game requires a full solid block below.
     */
    public boolean isStableDestination(BlockPos pos) { return !level.getBlockState(pos.below()).isAir(); }
    public void setCanFloat(boolean canFloat) { if (nodeEvaluator != null) nodeEvaluator.setCanFloat(canFloat); }
    public boolean canFloat() { return nodeEvaluator != null && nodeEvaluator.canFloat(); }
}
