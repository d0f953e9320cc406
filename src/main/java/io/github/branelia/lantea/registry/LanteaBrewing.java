/*
 * Adds one brewing stand recipe when the brewing registration event fires: an empty syringe in the
 * bottle slot with ATA reagent as the ingredient yields one ATA gene therapy item.
 */
package io.github.branelia.lantea.registry;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

public final class LanteaBrewing {

    private LanteaBrewing() {
    }

    public static void onRegister(RegisterBrewingRecipesEvent event) {
        event.getBuilder().addRecipe(
                Ingredient.of(LanteaItems.EMPTY_SYRINGE.get()),
                Ingredient.of(LanteaItems.ATA_REAGENT.get()),
                new ItemStack(LanteaItems.ATA_GENE_THERAPY.get())
        );
    }
}
