// Part of the stand-in for the game.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing is food, unlike the game.
     */
    @Override
    public boolean isFood(ItemStack stack) { return false; }
}
