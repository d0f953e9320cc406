// Part of the stand-in for the game.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final CollisionGetter level;
    private final BlockPos mobPosition;

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
        this.mobPosition = mob.blockPosition();
    }

    /** The plain type of the block there: air is open, a block without collision is walkable, anything else blocks. */
    public PathType getPathTypeFromState(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        return state.getCollisionShape(level, pos).isEmpty() ? PathType.WALKABLE : PathType.BLOCKED;
    }

    public CollisionGetter level() { return level; }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    public BlockPos mobPosition() { return mobPosition; }
}
