// Part of the stand-in for the game.
package net.minecraft.world.food;

/** What eating an item gives: nutrition, saturation, whether it can be eaten when full, and how long eating takes. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int eatDurationTicks() { return (int) (eatSeconds * 20.0F); }
}
