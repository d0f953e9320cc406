// Part of the stand-in for the game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public abstract boolean isFood(ItemStack stack);

    public boolean isInLove() { return inLove > 0; }
    public void setInLoveTime(int ticks) { inLove = ticks; }
    public boolean canFallInLove() { return inLove <= 0; }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The game also clears love for any mob whose age is not zero.
        if (inLove > 0) inLove--;
    }
}
