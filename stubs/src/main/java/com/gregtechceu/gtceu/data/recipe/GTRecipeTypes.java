// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.data.recipe;

import com.gregtechceu.gtceu.api.GTValues;
import com.gregtechceu.gtceu.api.recipe.GTRecipeType;
import net.minecraft.resources.ResourceLocation;

/**
 * Each type holds only its id, whereas GregTech registers its recipe types with input and output
 * limits and a recipe builder.
 */
public final class GTRecipeTypes {
    public static final GTRecipeType ASSEMBLER_RECIPES = new GTRecipeType(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "assembler"));
    public static final GTRecipeType AUTOCLAVE_RECIPES = new GTRecipeType(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "autoclave"));
    public static final GTRecipeType CANNER_RECIPES = new GTRecipeType(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "canner"));
    public static final GTRecipeType CHEMICAL_RECIPES = new GTRecipeType(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "chemical_reactor"));
    public static final GTRecipeType CIRCUIT_ASSEMBLER_RECIPES = new GTRecipeType(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "circuit_assembler"));

    private GTRecipeTypes() {
    }
}
