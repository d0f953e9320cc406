// Part of the stand-in for the game.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        flyStep(isInWater() ? 0.8 : 0.99, 0.03);
    }

    /** A thrown thing breaks on whatever it hits. */
    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // The game's class does not discard here; each thrown kind, such as the snowball, does so
        // in its own onHit.
        if (!level().isClientSide) discard();
    }
}
