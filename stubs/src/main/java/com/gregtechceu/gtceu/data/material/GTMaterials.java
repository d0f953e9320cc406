// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.data.material;

import com.gregtechceu.gtceu.api.GTValues;
import com.gregtechceu.gtceu.api.data.chemical.material.Material;
import net.minecraft.resources.ResourceLocation;

/**
 * Each material here carries only its id, unlike GregTech, where every material is built with
 * properties such as colour and flags.
 */
public final class GTMaterials {
    public static final Material Aluminium = material("aluminium");
    public static final Material Amethyst = material("amethyst");
    public static final Material DistilledWater = material("distilled_water");
    public static final Material Glowstone = material("glowstone");
    public static final Material Gold = material("gold");
    public static final Material Iron = material("iron");
    public static final Material Lapis = material("lapis");
    public static final Material Mutagen = material("mutagen");
    public static final Material Naquadah = material("naquadah");
    public static final Material Naquadria = material("naquadria");
    public static final Material NetherQuartz = material("nether_quartz");
    public static final Material Obsidian = material("obsidian");
    public static final Material SolderingAlloy = material("soldering_alloy");
    public static final Material Steel = material("steel");
    public static final Material SterileGrowthMedium = material("sterile_growth_medium");
    public static final Material Titanium = material("titanium");
    public static final Material Trinium = material("trinium");
    public static final Material Tungsten = material("tungsten");
    public static final Material TungstenSteel = material("tungsten_steel");

    private GTMaterials() {
    }

    private static Material material(String name) { return new Material(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, name)); }
}
