// Part of the stand-in for the game.
package net.minecraft.data.recipes;

public class RecipeOutput {
}
