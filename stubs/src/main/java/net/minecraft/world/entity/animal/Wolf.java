// Part of the stand-in for the game.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    @Nullable private Holder<WolfVariant> variant;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.MAX_HEALTH, 8.0).add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    /**
     * Null until set; the game keeps a synced variant with a default.
     */
    @Nullable public Holder<WolfVariant> getVariant() { return variant; }
    public void setVariant(Holder<WolfVariant> variant) { this.variant = variant; }

    /**
     * No item is food, unlike the game's wolf food tag.
     */
    @Override
    public boolean isFood(ItemStack stack) { return false; }

    @Override
    protected void playHurtSound(DamageSource source) { super.playHurtSound(source); }

    @Override
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.WOLF_HURT; }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() { return SoundEvents.WOLF_DEATH; }
}
