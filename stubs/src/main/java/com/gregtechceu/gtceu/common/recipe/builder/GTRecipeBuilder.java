// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.common.recipe.builder;

import com.gregtechceu.gtceu.api.data.chemical.material.Material;
import com.gregtechceu.gtceu.api.machine.multiblock.CleanroomType;
import com.gregtechceu.gtceu.api.recipe.GTRecipe;
import com.gregtechceu.gtceu.api.recipe.GTRecipeType;
import com.gregtechceu.gtceu.api.tag.TagPrefix;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Builds a machine recipe; {@link #save} records it in its recipe type. */
public class GTRecipeBuilder {
    private final ResourceLocation id;
    private final GTRecipeType recipeType;
    private final List<GTRecipe.ItemInput> inputs = new ArrayList<>();
    private final List<GTRecipe.FluidInput> fluidInputs = new ArrayList<>();
    private final List<GTRecipe.ItemOutput> outputs = new ArrayList<>();
    private int duration = 100;
    private long eut;
    private CleanroomType cleanroom;

    public GTRecipeBuilder(ResourceLocation id, GTRecipeType recipeType) {
        this.id = id;
        this.recipeType = recipeType;
    }

    public GTRecipeBuilder EUt(long eut) {
        this.eut = eut;
        return this;
    }

    public GTRecipeBuilder duration(int duration) {
        this.duration = duration;
        return this;
    }

    public GTRecipeBuilder cleanroom(CleanroomType cleanroom) {
        this.cleanroom = cleanroom;
        return this;
    }

    public GTRecipeBuilder inputItems(Item item) { return inputItems(item, 1); }

    public GTRecipeBuilder inputItems(Item item, int count) {
        inputs.add(new GTRecipe.ItemInput(Objects.requireNonNull(item, "input item"), null, count));
        return this;
    }

    public GTRecipeBuilder inputItems(TagKey<Item> tag) { return inputItems(tag, 1); }

    public GTRecipeBuilder inputItems(TagKey<Item> tag, int count) {
        inputs.add(new GTRecipe.ItemInput(null, Objects.requireNonNull(tag, "input tag"), count));
        return this;
    }

    public GTRecipeBuilder inputItems(TagPrefix prefix, Material material) { return inputItems(prefix, material, 1); }

    public GTRecipeBuilder inputItems(TagPrefix prefix, Material material, int count) {
        return inputItems(prefix.getItemTag(Objects.requireNonNull(material, "material")), count);
    }

    public GTRecipeBuilder inputFluids(Material material, int amount) {
        fluidInputs.add(new GTRecipe.FluidInput(Objects.requireNonNull(material, "fluid material"), amount));
        return this;
    }

    public GTRecipeBuilder outputItems(Item item) { return outputItems(item, 1); }

    public GTRecipeBuilder outputItems(Item item, int count) {
        outputs.add(new GTRecipe.ItemOutput(Objects.requireNonNull(item, "output item"), count));
        return this;
    }

    public GTRecipe build() {
        return new GTRecipe(id, recipeType, inputs, fluidInputs, outputs, duration, eut, cleanroom);
    }

    public void save(RecipeOutput consumer) {
        // The consumer is ignored in this stub, which only stores the built recipe in its type,
        // keyed by id; GregTech's builder hands the recipe to the given output.
        recipeType.addRecipe(build());
    }
}
