// Part of the stand-in for the game.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** The brewing stand's mixes: potion to potion, item to item, and the loader's free-form recipes. */
public class PotionBrewing {
    public static final PotionBrewing EMPTY = new PotionBrewing(List.of(), List.of(), List.of());

    private final List<Mix<Potion>> potionMixes;
    private final List<Mix<Item>> containerMixes;
    private final List<BrewingRecipe> recipes;

    PotionBrewing(List<Mix<Potion>> potionMixes, List<Mix<Item>> containerMixes, List<BrewingRecipe> recipes) {
        this.potionMixes = potionMixes;
        this.containerMixes = containerMixes;
        this.recipes = recipes;
    }

    /** Builds the mixes: the loader's event lets every mod add its own to the builder. */
    public static PotionBrewing bootstrap() {
        // Unlike the game, no built-in mixes are added before the event and no feature flags are
        // taken, so only what handlers add can brew.
        Builder builder = new Builder();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent(builder));
        return builder.build();
    }

    public List<BrewingRecipe> getRecipes() { return recipes; }

    public boolean isIngredient(ItemStack stack) {
        return recipes.stream().anyMatch(r -> r.ingredient().test(stack))
                || potionMixes.stream().anyMatch(m -> m.ingredient().test(stack))
                || containerMixes.stream().anyMatch(m -> m.ingredient().test(stack));
    }

    public boolean hasMix(ItemStack input, ItemStack ingredient) { return !mix(ingredient, input).isEmpty(); }

    /** What brewing {@code ingredient} into {@code input} gives, or EMPTY when nothing brews. */
    public ItemStack mix(ItemStack ingredient, ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        for (BrewingRecipe recipe : recipes) {
            if (recipe.input().test(input) && recipe.ingredient().test(ingredient)) return recipe.output().copy();
        }
        PotionContents contents = input.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) return ItemStack.EMPTY;
        for (Mix<Item> mix : containerMixes) {
            if (mix.from().value() == input.getItem() && mix.ingredient().test(ingredient)) {
                ItemStack out = new ItemStack(mix.to());
                // The game builds this stack from the potion alone; here custom colour and effects
                // carry over too.
                out.set(DataComponents.POTION_CONTENTS, contents);
                return out;
            }
        }
        for (Mix<Potion> mix : potionMixes) {
            if (mix.from().value() == contents.potion().get().value() && mix.ingredient().test(ingredient)) {
                // The game makes a fresh stack with only the new potion; this copy also keeps the
                // input's other components and custom contents.
                ItemStack out = input.copyWithCount(1);
                out.set(DataComponents.POTION_CONTENTS, contents.withPotion(mix.to()));
                return out;
            }
        }
        return ItemStack.EMPTY;
    }

    public record Mix<T>(Holder<T> from, Ingredient ingredient, Holder<T> to) {
    }

    /** A free-form brewing recipe: an input, an ingredient and the stack they brew into. */
    public record BrewingRecipe(Ingredient input, Ingredient ingredient, ItemStack output) {
    }

    public static class Builder {
        private final List<Mix<Potion>> potionMixes = new ArrayList<>();
        private final List<Mix<Item>> containerMixes = new ArrayList<>();
        private final List<BrewingRecipe> recipes = new ArrayList<>();

        public Builder() {
        }

        public void addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            potionMixes.add(new Mix<>(from, Ingredient.of(ingredient), to));
        }

        public void addContainerRecipe(Item from, Item ingredient, Item to) {
            containerMixes.add(new Mix<>(from.builtInRegistryHolder(), Ingredient.of(ingredient), to.builtInRegistryHolder()));
        }

        public void addRecipe(Ingredient input, Ingredient ingredient, ItemStack output) {
            recipes.add(new BrewingRecipe(input, ingredient, output));
        }

        public PotionBrewing build() { return new PotionBrewing(List.copyOf(potionMixes), List.copyOf(containerMixes), List.copyOf(recipes)); }
    }
}
