// Part of the stand-in for the game.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot entry or modifier applies to the roll's context. */
public interface LootItemCondition extends Predicate<LootContext> {
}
