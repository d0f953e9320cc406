/*
 * Registers serializers for two special crafting recipes, lantea:address_card_copy and
 * lantea:gate_address_join. Their matching and their output are worked out in code rather than
 * read from ingredients in a recipe file.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.item.AddressCardCopyRecipe;
import io.github.branelia.lantea.item.GateAddressJoinRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LanteaRecipes {

    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "lantea");

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<AddressCardCopyRecipe>> ADDRESS_CARD_COPY =
            SERIALIZERS.register("address_card_copy",
                    () -> new SimpleCraftingRecipeSerializer<>(AddressCardCopyRecipe::new));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<GateAddressJoinRecipe>> GATE_ADDRESS_JOIN =
            SERIALIZERS.register("gate_address_join",
                    () -> new SimpleCraftingRecipeSerializer<>(GateAddressJoinRecipe::new));

    private LanteaRecipes() {}
}
