// Part of the stand-in for the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean isDescending() { return false; }

    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) { return defaultValue; }

    public Entity getEntity() { return entity; }
}
