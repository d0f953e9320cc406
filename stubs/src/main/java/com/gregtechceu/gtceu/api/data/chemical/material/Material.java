// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.data.chemical.material;

import net.minecraft.resources.ResourceLocation;

public final class Material {
    private final ResourceLocation id;

    public Material(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getResourceLocation() { return id; }

    public String getName() { return id.getPath(); }

    @Override
    public String toString() { return id.toString(); }
}
