// Part of the stand-in for the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Declares only two of the game's many collision-context queries.
 */
public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    boolean isDescending();

    boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue);
}
