package io.github.branelia.lantea.server.guide;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Hands the Patchouli guide book to a player once, when Patchouli is loaded.
 *
 * <p>Who has received it is written into the player's persisted data: inventory alone cannot say,
 * because the book can be thrown away.
 */
public final class GuideBookGift {

    private static final String ROOT = "lantea";
    private static final String GIVEN = "GuideBookGiven";

    private static final ResourceLocation PATCHOULI_BOOK = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final ResourceLocation BOOK_COMPONENT = ResourceLocation.fromNamespaceAndPath("patchouli", "book");
    private static final ResourceLocation BOOK = ResourceLocation.fromNamespaceAndPath("lantea", "guide");

    private GuideBookGift() {
    }

    /**
     * Gives the guide book at most once per player; does nothing when Patchouli is absent.
     */
    public static void giveOnce(Player player) {
        if (!ModList.get().isLoaded("patchouli")) {
            return;
        }

        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        CompoundTag data = persisted.getCompound(ROOT);
        if (data.getBoolean(GIVEN)) {
            return;
        }

        // Patchouli's generic book item, pointed at this mod's book through its component.
        Item item = BuiltInRegistries.ITEM.get(PATCHOULI_BOOK);
        DataComponentType<ResourceLocation> book =
                (DataComponentType<ResourceLocation>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(BOOK_COMPONENT);
        // The item registry falls back to air for unknown names, the component registry to null.
        if (item == Items.AIR || book == null) {
            return; // Not registered; nothing is marked, so a later call tries again.
        }
        ItemStack stack = new ItemStack(item);
        stack.set(book, BOOK);

        if (!player.getInventory().add(stack)) {
            // With a full inventory the book is dropped for the player rather than lost.
            player.drop(stack, false);
        }

        // Marked only after the book was handed over or dropped.
        data.putBoolean(GIVEN, true);
        persisted.put(ROOT, data);
        // Both levels written back, since getCompound may have returned a detached empty tag.
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
