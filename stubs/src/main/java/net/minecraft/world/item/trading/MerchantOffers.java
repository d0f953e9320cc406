// Part of the stand-in for the game.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }
}
