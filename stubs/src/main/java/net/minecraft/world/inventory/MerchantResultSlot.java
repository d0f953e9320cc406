// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** A trading menu's result slot: nothing goes in; taking the result pays its offer from the payment slots. */
public class MerchantResultSlot extends Slot {
    private final MerchantContainer trade;
    private final Merchant merchant;

    public MerchantResultSlot(Merchant merchant, MerchantContainer trade, int slot, int x, int y) {
        super(trade, slot, x, y);
        this.merchant = merchant;
        this.trade = trade;
    }

    @Override
    public boolean mayPlace(ItemStack stack) { return false; }

    /** The offer takes its price from the payments (in either order), and the merchant is told of the trade. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        MerchantOffer offer = trade.paidOffer();
        if (offer == null) return;
        ItemStack first = trade.getItem(0), second = trade.getItem(1);
        if (offer.take(first, second) || offer.take(second, first)) {
            merchant.notifyTrade(offer);
            trade.setItem(0, first);
            trade.setItem(1, second);
        }
    }
}
