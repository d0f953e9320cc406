// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.data.item;

import java.util.List;

import com.gregtechceu.gtceu.api.GTValues;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** GregTech's component items that other mods' recipes name by id, registered when GregTech loads. */
public final class GTItems {
    private static final List<String> COMPONENTS = List.of("glass_tube", "advanced_smd_capacitor",
            "hv_sensor", "ev_sensor", "iv_sensor", "ev_emitter", "iv_emitter", "ev_electric_motor", "iv_electric_pump",
            "iv_field_generator", "luv_field_generator");

    private GTItems() {
    }

    public static void init() {
        for (String name : COMPONENTS) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, name), new Item(new Item.Properties()));
        }
    }
}
