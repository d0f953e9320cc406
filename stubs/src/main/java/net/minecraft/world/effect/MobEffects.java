// Part of the stand-in for the game.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register(MobEffectCategory.BENEFICIAL, 3402751);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register(MobEffectCategory.HARMFUL, 9154528);
    public static final Holder<MobEffect> DIG_SPEED = register(MobEffectCategory.BENEFICIAL, 14270531);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register(MobEffectCategory.HARMFUL, 4866583);
    public static final Holder<MobEffect> REGENERATION = register(MobEffectCategory.BENEFICIAL, 13458603);
    public static final Holder<MobEffect> CONFUSION = register(MobEffectCategory.HARMFUL, 5578058);
    public static final Holder<MobEffect> BLINDNESS = register(MobEffectCategory.HARMFUL, 2039587);
    public static final Holder<MobEffect> NIGHT_VISION = register(MobEffectCategory.BENEFICIAL, 12779366);
    public static final Holder<MobEffect> POISON = register(MobEffectCategory.HARMFUL, 8889187);
    public static final Holder<MobEffect> WITHER = register(MobEffectCategory.HARMFUL, 7561558);
    public static final Holder<MobEffect> GLOWING = register(MobEffectCategory.NEUTRAL, 9740385);
    public static final Holder<MobEffect> DARKNESS = register(MobEffectCategory.HARMFUL, 2696993);

    private MobEffects() {}

    private static Holder<MobEffect> register(MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect(category, color));
    }
}
