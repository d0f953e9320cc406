// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.data.recipe;

public class GTRecipeTypes {
}
