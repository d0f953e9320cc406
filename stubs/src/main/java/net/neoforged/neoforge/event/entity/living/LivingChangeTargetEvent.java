// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a mob is about to pick a new target; cancelling keeps the old one. */
public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private final LivingTargetType targetType;
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget, LivingTargetType targetType) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
        this.targetType = targetType;
    }

    public LivingEntity getNewAboutToBeSetTarget() { return newTarget; }

    public void setNewAboutToBeSetTarget(LivingEntity target) { newTarget = target; }

    public LivingEntity getOriginalAboutToBeSetTarget() { return originalTarget; }

    public LivingTargetType getTargetType() { return targetType; }

    public enum LivingTargetType {
        MOB_TARGET, BEHAVIOR_TARGET
    }
}
