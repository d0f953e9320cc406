// Part of the stand-in for the game.
package net.minecraft.advancements;

public class AdvancementHolder {
}
