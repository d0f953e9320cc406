/*
 * Registers with GregTech as the addon lantea. It supplies no registrate and does nothing on init
 * completion. GregTech's recipe callback is passed straight to GregTechRecipes.add().
 */
package io.github.branelia.lantea.integration.gregtech;

import com.gregtechceu.gtceu.api.addon.GTAddon;
import com.gregtechceu.gtceu.api.addon.IGTAddon;
import com.gregtechceu.gtceu.api.registry.registrate.GTRegistrate;

import net.minecraft.data.recipes.RecipeOutput;

@GTAddon("lantea")
public final class LanteaGregTechAddon implements IGTAddon {

    @Override
    public GTRegistrate getRegistrate() {
        return null;
    }

    @Override
    public void gtInitComplete() {}

    @Override
    public void addRecipes(RecipeOutput provider) {
        GregTechRecipes.add(provider);
    }
}
