// Part of the stand-in for the game.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    protected boolean inGround;
    protected int inGroundTime;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * Empty here, while the game's arrow registers synced flags here, such as its critical state
     * and pierce level.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { this.baseDamage = damage; }
    public boolean isInGround() { return inGround; }

    /** Flies until it sticks in a block; it is gone a minute after. */
    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++inGroundTime >= 1200 && !level().isClientSide) discard();
            return;
        }
        flyStep(isInWater() ? 0.6 : 0.99, 0.05);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        double speed = getDeltaMovement().length();
        // The game adds a random bonus here when the arrow is critical, and also handles piercing,
        // fire and knockback; this stub does none of that.
        int damage = (int) Math.ceil(Math.max(speed * baseDamage, 0.0));
        if (target.hurt(damageSources().arrow(this, getOwner()), damage)) {
            if (!level().isClientSide) discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        Vec3 back = getDeltaMovement().normalize().scale(0.05);
        setPos(at.x - back.x, at.y - back.y, at.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        inGroundTime = 0;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("inGround", inGround);
        tag.putShort("life", (short) inGroundTime);
        tag.putDouble("damage", baseDamage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        inGroundTime = tag.getShort("life");
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
    }
}
