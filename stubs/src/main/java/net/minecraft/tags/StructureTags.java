// Part of the stand-in for the game.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Only one of the game's structure tags.
 */
public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = create("village");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String name) { return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name)); }

    public static TagKey<Structure> create(ResourceLocation name) { return TagKey.create(Registries.STRUCTURE, name); }
}
