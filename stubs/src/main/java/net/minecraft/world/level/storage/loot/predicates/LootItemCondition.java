// Part of the stand-in for the game.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemCondition {
}
