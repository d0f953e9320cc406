// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.common.recipe.builder;

public class GTRecipeBuilder {
}
