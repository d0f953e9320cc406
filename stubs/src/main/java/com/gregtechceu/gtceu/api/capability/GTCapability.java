// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.capability;

import com.gregtechceu.gtceu.api.GTValues;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class GTCapability {
    public static final BlockCapability<IEnergyContainer, Direction> CAPABILITY_ENERGY_CONTAINER =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "energy_container"), IEnergyContainer.class);
    public static final ItemCapability<IElectricItem, Void> CAPABILITY_ELECTRIC_ITEM =
            ItemCapability.createVoid(ResourceLocation.fromNamespaceAndPath(GTValues.MOD_ID, "electric_item"), IElectricItem.class);

    private GTCapability() {
    }
}
