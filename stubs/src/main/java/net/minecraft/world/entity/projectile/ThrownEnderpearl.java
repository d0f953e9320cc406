// Part of the stand-in for the game.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    /** The thrower is taken to where the pearl lands. */
    @Override
    protected void onHit(HitResult hit) {
        Entity owner = getOwner();
        if (!level().isClientSide && owner != null && owner.level() == level() && owner.isAlive()) {
            if (owner.isPassenger()) owner.stopRiding();
            // The game also hurts the thrower on landing and may spawn an endermite; this stub
            // does neither.
            owner.teleportTo(getX(), getY(), getZ());
            owner.resetFallDistance();
        }
        super.onHit(hit);
    }
}
