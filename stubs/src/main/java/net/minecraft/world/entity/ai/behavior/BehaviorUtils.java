// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BehaviorUtils {
    private BehaviorUtils() {}

    public static void throwItem(LivingEntity entity, ItemStack stack, Vec3 target) {
        throwItem(entity, stack, target, new Vec3(0.3F, 0.3F, 0.3F), 0.3F);
    }

    /** Drops the stack from just below the thrower's eyes with a push toward the target. */
    public static void throwItem(LivingEntity entity, ItemStack stack, Vec3 target, Vec3 speed, float yOffset) {
        double y = entity.getEyeY() - yOffset;
        ItemEntity item = new ItemEntity(entity.level(), entity.getX(), y, entity.getZ(), stack);
        item.setThrower(entity);
        Vec3 way = target.subtract(entity.position());
        way = way.normalize().multiply(speed.x, speed.y, speed.z);
        item.setDeltaMovement(way);
        item.setDefaultPickUpDelay();
        entity.level().addFreshEntity(item);
    }
}
