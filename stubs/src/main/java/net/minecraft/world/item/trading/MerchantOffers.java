// Part of the stand-in for the game.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** A merchant's offers, in the order his trading screen lists them. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /**
     * The offer the two payment stacks pay for: the one of the index, when it is one of the list but the first, else
     * the first of the list that they pay for.
     */
    @Nullable
    public MerchantOffer getRecipeFor(ItemStack first, ItemStack second, int index) {
        if (index > 0 && index < size()) {
            MerchantOffer offer = get(index);
            return offer.satisfiedBy(first, second) ? offer : null;
        }
        for (MerchantOffer offer : this) if (offer.satisfiedBy(first, second)) return offer;
        return null;
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }
}
