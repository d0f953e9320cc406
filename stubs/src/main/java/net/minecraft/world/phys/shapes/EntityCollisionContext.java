// Part of the stand-in for the game.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

/** The collision context of an entity (or of nothing, for the empty context). */
public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean isDescending() { return entity != null && entity.isShiftKeyDown(); }

    /** Whether the entity stands on or over the top of the shape at the position. */
    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        if (entity == null) return defaultValue;
        double top = shape.isEmpty() ? Double.NEGATIVE_INFINITY : pos.getY() + shape.max(Direction.Axis.Y);
        return entity.getY() > top - 1.0E-5;
    }

    public Entity getEntity() { return entity; }
}
