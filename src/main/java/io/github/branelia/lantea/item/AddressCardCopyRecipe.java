/*
 * A crafting recipe that copies the notes of one Address Card onto a fresh card, using one sheet
 * of paper. The grid must hold one card with non-empty notes, exactly one paper and nothing else.
 * The private find scan is shared by matches, assemble and getRemainingItems, so all three agree
 * on what counts as a match and which slot holds the card. The copy comes from assemble, and
 * getRemainingItems hands the original card back in its slot.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaRecipes;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Copying: one noted Address Card plus exactly one sheet of paper yields a new
 * card carrying the same notes; the original card is handed back.
 */
public class AddressCardCopyRecipe extends CustomRecipe {

    public AddressCardCopyRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Nullable
    private static Found find(CraftingInput input) {
        int cardSlot = -1;
        int blanks = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // Only the first noted card claims cardSlot. A second noted card, or a card with no
            // notes, falls through to the paper test, is not paper, and so ends the match.
            if (cardSlot < 0 && stack.getItem() instanceof AddressCardItem
                    && !AddressCardItem.notes(stack).isEmpty()) {
                cardSlot = i;
            } else if (stack.is(Items.PAPER)) {
                blanks++;
            } else {
                return null;
            }
        }
        // A card plus two papers gives blanks == 2, so there is no match. Paper alone leaves
        // cardSlot at -1, which also gives no match.
        return cardSlot >= 0 && blanks == 1
                ? new Found(cardSlot, input.getItem(cardSlot)) : null;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return find(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        Found found = find(input);
        // This guard returns an empty stack when the grid no longer matches, rather than a card
        // without notes.
        if (found == null) return ItemStack.EMPTY;
        ItemStack copy = new ItemStack(LanteaItems.ADDRESS_CARD.get());
        AddressCardItem.setNotes(copy, AddressCardItem.notes(found.card()));
        return copy;
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        Found found = find(input);
        if (found != null) {
            // The original card is copied at a count of one, so exactly one card goes back into
            // its slot. Every other slot stays empty.
            ItemStack original = found.card().copy();
            original.setCount(1);
            remaining.set(found.cardSlot(), original);
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Two slots is the fewest that can hold a card and a paper, so a 1x2 grid and anything
        // larger qualify.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return LanteaRecipes.ADDRESS_CARD_COPY.get();
    }

    private record Found(int cardSlot, ItemStack card) {}
}
