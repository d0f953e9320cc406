// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.addon;

import net.minecraft.data.recipes.RecipeOutput;

import java.util.ArrayList;
import java.util.List;

/** The addons GregTech runs: each is initialised when added, then asked for its recipes when GregTech loads them. */
public final class AddonFinder {
    private static final List<IGTAddon> ADDONS = new ArrayList<>();

    private AddonFinder() {
    }

    /** Adds an addon found by its {@link GTAddon} annotation and initialises it. */
    public static synchronized void add(IGTAddon addon) {
        if (ADDONS.contains(addon)) return;
        ADDONS.add(addon);
        addon.initializeAddon();
    }

    public static synchronized List<IGTAddon> getAddons() { return List.copyOf(ADDONS); }

    public static void initComplete() {
        for (IGTAddon addon : getAddons()) addon.gtInitComplete();
    }

    public static void addRecipes(RecipeOutput provider) {
        for (IGTAddon addon : getAddons()) addon.addRecipes(provider);
    }
}
