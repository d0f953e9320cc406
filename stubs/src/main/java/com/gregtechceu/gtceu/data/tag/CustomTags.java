// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.data.tag;

import com.gregtechceu.gtceu.api.GTValues;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class CustomTags {
    public static final TagKey<Item> ULV_CIRCUITS = item("circuits/ulv");
    public static final TagKey<Item> LV_CIRCUITS = item("circuits/lv");
    public static final TagKey<Item> MV_CIRCUITS = item("circuits/mv");
    public static final TagKey<Item> HV_CIRCUITS = item("circuits/hv");
    public static final TagKey<Item> EV_CIRCUITS = item("circuits/ev");
    public static final TagKey<Item> IV_CIRCUITS = item("circuits/iv");
    public static final TagKey<Item> LuV_CIRCUITS = item("circuits/luv");
    public static final TagKey<Item> ZPM_CIRCUITS = item("circuits/zpm");
    public static final TagKey<Item> UV_CIRCUITS = item("circuits/uv");

    private CustomTags() {
    }

    private static TagKey<Item> item(String path) { return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, path)); }
}
