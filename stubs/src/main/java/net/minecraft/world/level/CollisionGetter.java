// Part of the stand-in for the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box);

    default boolean isUnobstructed(@Nullable Entity entity, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        // In this stub, the entities come from getEntityCollisions, which filters by
        // canBeCollidedWith, unlike the game, which tests the entities in the bounds for
        // blocksBuilding.
        for (VoxelShape other : getEntityCollisions(entity, shape.bounds())) {
            if (Shapes.joinIsNotEmpty(shape, other, net.minecraft.world.phys.shapes.BooleanOp.AND)) return false;
        }
        return true;
    }

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    default boolean isUnobstructed(Entity entity) { return isUnobstructed(entity, Shapes.create(entity.getBoundingBox())); }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /**
     * In this stub, only block and entity collisions are checked, unlike the game, which for a
     * non-null entity also fails when the box meets the world border's collision shape.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }

    default boolean noBlockCollision(@Nullable Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    /** The collision shapes, moved into place, of the blocks whose shapes meet the box. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        VoxelShape area = Shapes.create(box);
        int x0 = (int) Math.floor(box.minX) - 1, x1 = (int) Math.floor(box.maxX) + 1;
        int y0 = (int) Math.floor(box.minY) - 1, y1 = (int) Math.floor(box.maxY) + 1;
        int z0 = (int) Math.floor(box.minZ) - 1, z1 = (int) Math.floor(box.maxZ) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = Math.max(y0, getMinBuildHeight()); y <= y1 && y < getMaxBuildHeight(); y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    if (Shapes.joinIsNotEmpty(moved, area, net.minecraft.world.phys.shapes.BooleanOp.AND)) shapes.add(moved);
                }
            }
        }
        return shapes;
    }
}
