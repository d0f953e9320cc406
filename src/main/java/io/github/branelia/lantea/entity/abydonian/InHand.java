/*
 * Tests a player's two hands for two kinds of item: naquadah, matched against common tags, and
 * writing, matched against a fixed item list plus one item id from another mod. Both public checks
 * go through either(), which skips empty hands and returns true at the first hand whose stack
 * passes.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What a player carries in either hand that an Abydonian takes note of. */
public final class InHand {

    /**
     * Common (c:) tags, so naquadah from any mod that tags it under these paths counts too.
     */
    private static final List<TagKey<Item>> NAQUADAH = List.of(
            tag("ingots/naquadah"), tag("raw_materials/naquadah"),
            tag("ores/naquadah"), tag("storage_blocks/naquadah"), tag("storage_blocks/raw_naquadah"));

    /**
     * Matched by registry key rather than by item, so no class from that mod is needed; if no item
     * has this key, it simply never matches. requireNonNull fails at class load if the id cannot
     * be built.
     */
    private static final ResourceLocation GUIDE = Objects.requireNonNull(
            ResourceLocation.tryBuild("patchouli", "guide_book"));

    /** Plain books and maps plus the mod's own written things. */
    private static final List<Supplier<? extends Item>> WRITING = List.of(
            () -> Items.BOOK, () -> Items.WRITABLE_BOOK, () -> Items.WRITTEN_BOOK,
            () -> Items.ENCHANTED_BOOK, () -> Items.FILLED_MAP,
            LanteaItems.PAPYRUS_MAP, LanteaItems.ADDRESS_CARD,
            LanteaItems.SANDSTONE_TABLET, LanteaItems.SANDSTONE_TABLET_BEARING,
            LanteaItems.SANDSTONE_TABLET_DISTANCE, LanteaItems.SANDSTONE_TABLET_TERRAIN,
            LanteaItems.LOCATION_PLATE,
            LanteaItems.LOCATION_SHARD_BEARING,
            LanteaItems.LOCATION_SHARD_DISTANCE,
            LanteaItems.LOCATION_SHARD_TERRAIN);

    /**
     * Static helpers only; never instantiated.
     */
    private InHand() {
    }

    public static boolean naquadah(Player player) {
        // stack::is against a TagKey is true when the item belongs to that tag, so any one of the
        // listed tags is enough.
        return either(player, stack -> NAQUADAH.stream().anyMatch(stack::is));
    }

    public static boolean writing(Player player) {
        // Each supplier is resolved on every test rather than when the list is built.
        return either(player, stack -> WRITING.stream().anyMatch(item -> stack.is(item.get()))
                || Objects.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()), GUIDE));
    }

    private static boolean either(Player player, Predicate<ItemStack> test) {
        // Checks the main hand, then the off hand, and stops at the first match.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // Empty stacks are skipped before the test runs.
            if (!stack.isEmpty() && test.test(stack)) {
                return true;
            }
        }
        return false;
    }

    private static TagKey<Item> tag(String path) {
        // Builds the tag c:<path>; requireNonNull turns an invalid path into a failure when the
        // class loads.
        return TagKey.create(Registries.ITEM,
                Objects.requireNonNull(ResourceLocation.tryBuild("c", path)));
    }
}
