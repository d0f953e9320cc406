package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.people.Gift;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/**
 * How a given item reads as a gift: spoiled, food, water, cloth or gold.
 */
public final class Gifts
{
    /**
     * Suppliers resolve the items only when first checked.
     */
    private static final List<Supplier<? extends Item>> SPOILED =
        List.of(() -> Items.ROTTEN_FLESH,
            () -> Items.SPIDER_EYE, () -> Items.POISONOUS_POTATO, () -> Items.PUFFERFISH);

    private static final List<Supplier<? extends Item>> PRECIOUS =
        List.of(() -> Items.GOLD_NUGGET,
            () -> Items.GOLD_INGOT, () -> Items.EMERALD, () -> Items.DIAMOND,
            () -> Items.AMETHYST_SHARD);

    /** Things besides wool that count as cloth. */
    private static final List<Supplier<? extends Item>> CLOTH =
        List.of(() -> Items.STRING, () -> Items.LEATHER);

    private Gifts()
    {
    }

    /** How a folk takes the offer in {@code stack}, or {@code null} when nothing of it is meant. */
    public static @Nullable Gift of(ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return null;
        }

        // Checked before food because these items carry a food component and would otherwise read
        // as FOOD.
        if (SPOILED.stream().anyMatch(item -> stack.is(item.get())))
        {
            return Gift.SPOILED;
        }

        if (stack.has(DataComponents.FOOD))
        {
            return Gift.FOOD;
        }

        // plain water, clean enough to drink
        if (stack.is(Items.POTION))
        {
            // A potion with no contents reads as EMPTY, not as water.
            PotionContents contents =
                stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);

            if (contents.is(Potions.WATER))
            {
                return Gift.WATER;
            }
        }

        // cloth is checked before precious things
        if (
            stack.is(ItemTags.WOOL)
                || stack.is(ItemTags.WOOL_CARPETS)
                || CLOTH.stream().anyMatch(item -> stack.is(item.get())))
        {
            return Gift.CLOTH;
        }

        if (PRECIOUS.stream().anyMatch(item -> stack.is(item.get())))
        {
            return Gift.GOLD;
        }

        // Anything else, other potions included, means nothing.
        return null;
    }
}
