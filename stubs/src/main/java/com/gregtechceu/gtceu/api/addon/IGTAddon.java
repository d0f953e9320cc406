// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.addon;

import com.gregtechceu.gtceu.api.registry.registrate.GTRegistrate;
import net.minecraft.data.recipes.RecipeOutput;

public interface IGTAddon {
    GTRegistrate getRegistrate();

    default void initializeAddon() {
    }

    default void gtInitComplete() {
    }

    default void addRecipes(RecipeOutput provider) {
    }
}
