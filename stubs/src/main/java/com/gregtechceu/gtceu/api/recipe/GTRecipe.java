// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.recipe;

import com.gregtechceu.gtceu.api.data.chemical.material.Material;
import com.gregtechceu.gtceu.api.machine.multiblock.CleanroomType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import java.util.List;

/** A saved machine recipe: what goes in and out, how long it runs and at what power. */
public record GTRecipe(ResourceLocation id, GTRecipeType recipeType, List<ItemInput> inputs, List<FluidInput> fluidInputs,
                       List<ItemOutput> outputs, int duration, long eut, CleanroomType cleanroom) {
    public GTRecipe {
        inputs = List.copyOf(inputs);
        fluidInputs = List.copyOf(fluidInputs);
        outputs = List.copyOf(outputs);
    }

    /** An item input: an item, or any item of a tag. */
    public record ItemInput(Item item, TagKey<Item> tag, int count) {
    }

    /** A fluid input: the fluid of a material, in millibuckets. */
    public record FluidInput(Material material, int amount) {
    }

    public record ItemOutput(Item item, int count) {
    }
}
