// Part of the stand-in for the game.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
    private final net.minecraft.world.entity.Entity entity;

    public EntityHitResult(net.minecraft.world.entity.Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public net.minecraft.world.entity.Entity getEntity() { return entity; }
    @Override public Type getType() { return Type.ENTITY; }
}
