// Part of the stand-in for the mod Patchouli.
package vazkii.patchouli.common.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Patchouli's one book item, and the component that names which book a stack of it is, registered when Patchouli loads. */
public final class PatchouliItems {
    public static final ResourceLocation BOOK_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    public static final ResourceLocation BOOK_COMPONENT_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "book");

    private PatchouliItems() {
    }

    public static void init() {
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, BOOK_COMPONENT_ID,
                DataComponentType.<ResourceLocation>builder().persistent(ResourceLocation.CODEC).build());
        Registry.register(BuiltInRegistries.ITEM, BOOK_ID, new Item(new Item.Properties().stacksTo(1)));
    }
}
