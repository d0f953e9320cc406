// Part of the stand-in for the game.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    /** Whether the effect does its work on this tick of its duration; most effects only hold a value. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    /** Does the effect's work on the entity; answers false when the effect should end. */
    public boolean applyEffectTick(net.minecraft.world.entity.LivingEntity entity, int amplifier) { return true; }
}
