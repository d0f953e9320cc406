// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** A trading menu's result slot: nothing goes in; taking the result pays its offer from the payment slots. */
public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Merchant merchant;

    public MerchantResultSlot(Player player, Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.merchant = merchant;
        this.slots = slots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) { return false; }

    /** The offer takes its price from the payments (in either order); the merchant is told of the trade. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        MerchantOffer offer = slots.getActiveOffer();
        if (offer != null) {
            ItemStack first = slots.getItem(0), second = slots.getItem(1);
            if (offer.take(first, second) || offer.take(second, first)) {
                merchant.notifyTrade(offer);
                slots.setItem(0, first);
                slots.setItem(1, second);
            }
            merchant.overrideXp(merchant.getVillagerXp() + offer.getXp());
        }
    }
}
