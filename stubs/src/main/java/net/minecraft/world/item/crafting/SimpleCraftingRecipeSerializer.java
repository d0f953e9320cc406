// Part of the stand-in for the game.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** The serializer of a crafting recipe that has only a category: it makes the recipe from the category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.codec = CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC)
                .xmap(factory::create, CraftingRecipe::category);
        this.streamCodec = StreamCodec.of(
                (buffer, recipe) -> buffer.writeEnum(recipe.category()),
                buffer -> factory.create(buffer.readEnum(CraftingBookCategory.class)));
    }

    @Override
    public MapCodec<T> codec() { return codec; }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
