// Part of the stand-in for the game.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public FoodData() {}

    public void eat(int food, float saturation) {
        foodLevel = Math.max(0, Math.min(foodLevel + food, 20));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + food * saturation * 2.0F, foodLevel));
    }

    /** Spends exhaustion, then heals one point every 80 ticks while the player is well fed and hurt. */
    public void tick(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Unlike the game, there is no faster healing from saturation at full food, no starving
        // damage at zero food, and no check of difficulty or the natural regeneration rule.
        if (foodLevel >= 18 && player.getHealth() < player.getMaxHealth()) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public boolean needsFood() { return foodLevel < 20; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float exhaustion) { this.exhaustionLevel = exhaustion; }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel")) {
            foodLevel = tag.getInt("foodLevel");
            tickTimer = tag.getInt("foodTickTimer");
            saturationLevel = tag.getFloat("foodSaturationLevel");
            exhaustionLevel = tag.getFloat("foodExhaustionLevel");
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putInt("foodTickTimer", tickTimer);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
