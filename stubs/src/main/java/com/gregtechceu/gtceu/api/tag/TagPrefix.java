// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.tag;

import com.gregtechceu.gtceu.api.data.chemical.material.Material;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** A kind of material part (plate, dust, screw...): its items are named by the common tag c:KIND/MATERIAL. */
public final class TagPrefix {
    public static final TagPrefix block = new TagPrefix("block", "storage_blocks");
    public static final TagPrefix bolt = new TagPrefix("bolt", "bolts");
    public static final TagPrefix cableGtSingle = new TagPrefix("cableGtSingle", "single_cables");
    public static final TagPrefix dust = new TagPrefix("dust", "dusts");
    public static final TagPrefix foil = new TagPrefix("foil", "foils");
    public static final TagPrefix frameGt = new TagPrefix("frameGt", "frames");
    public static final TagPrefix gem = new TagPrefix("gem", "gems");
    public static final TagPrefix ingot = new TagPrefix("ingot", "ingots");
    public static final TagPrefix nugget = new TagPrefix("nugget", "nuggets");
    public static final TagPrefix plate = new TagPrefix("plate", "plates");
    public static final TagPrefix plateDense = new TagPrefix("plateDense", "dense_plates");
    public static final TagPrefix plateDouble = new TagPrefix("plateDouble", "double_plates");
    public static final TagPrefix rod = new TagPrefix("rod", "rods");
    public static final TagPrefix screw = new TagPrefix("screw", "screws");
    public static final TagPrefix wireFine = new TagPrefix("wireFine", "fine_wires");

    private final String name;
    private final String tagPath;

    public TagPrefix(String name, String tagPath) {
        this.name = name;
        this.tagPath = tagPath;
    }

    public String name() { return name; }

    public TagKey<Item> getItemTag(Material material) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", tagPath + "/" + material.getName()));
    }

    @Override
    public String toString() { return name; }
}
