// Part of the stand-in for the game.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Unlike the game's egg, this one never spawns chickens where it lands.
 */
public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) {
        super(type, level);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        hit.getEntity().hurt(damageSources().thrown(this, getOwner()), 0.0F);
    }
}
