// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public class ItemCapability<T, C> {
    private final ResourceLocation name;

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) { return new ItemCapability<>(name); }

    public ResourceLocation name() { return name; }
}
