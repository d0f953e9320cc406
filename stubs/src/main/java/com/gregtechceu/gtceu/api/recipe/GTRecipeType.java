// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.recipe;

import com.gregtechceu.gtceu.common.recipe.builder.GTRecipeBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A machine's recipe type, holding the recipes saved for it by id. */
public class GTRecipeType {
    private static final List<GTRecipeType> TYPES = new ArrayList<>();

    private final ResourceLocation registryName;
    private final Map<ResourceLocation, GTRecipe> recipes = new LinkedHashMap<>();

    public GTRecipeType(ResourceLocation registryName) {
        this.registryName = registryName;
        synchronized (TYPES) {
            TYPES.add(this);
        }
    }

    /** Every recipe type made so far. */
    public static List<GTRecipeType> types() {
        synchronized (TYPES) {
            return List.copyOf(TYPES);
        }
    }

    public ResourceLocation getRegistryName() { return registryName; }

    public GTRecipeBuilder recipeBuilder(ResourceLocation id) { return new GTRecipeBuilder(id, this); }

    public GTRecipeBuilder recipeBuilder(String id) { return recipeBuilder(ResourceLocation.fromNamespaceAndPath(registryName.getNamespace(), id)); }

    public synchronized void addRecipe(GTRecipe recipe) { recipes.put(recipe.id(), recipe); }

    public synchronized List<GTRecipe> getRecipes() { return new ArrayList<>(recipes.values()); }

    public synchronized GTRecipe getRecipe(ResourceLocation id) { return recipes.get(id); }

    @Override
    public String toString() { return registryName.toString(); }
}
