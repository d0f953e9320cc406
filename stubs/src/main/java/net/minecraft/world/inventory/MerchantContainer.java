// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * A trading menu's three slots: two payments and the result. Whenever the payments change, the result is what the offer
 * they pay for gives (the chosen offer looked at first), while it is in stock.
 */
public class MerchantContainer implements Container {
    private static final int RESULT = 2;
    private final Merchant merchant;
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable private MerchantOffer paid;
    private int chosen;

    public MerchantContainer(Merchant merchant) { this.merchant = merchant; }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    /** The result is taken whole; what is taken from a payment changes the result. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot == RESULT) return ContainerHelper.takeItem(items, slot);
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) updateResult();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (slot != RESULT) updateResult();
    }

    @Override
    public boolean stillValid(Player player) { return merchant.getTradingPlayer() == player; }

    @Override
    public void setChanged() { updateResult(); }

    /** The offer chosen on the screen, looked at first. */
    public void setSelectionHint(int index) {
        chosen = index;
        updateResult();
    }

    /** The offer the payments pay for, whose result lies in the result slot; null when there is none. */
    @Nullable
    public MerchantOffer paidOffer() { return paid; }

    /** Works out the result from the payments (in either slot order), and tells the merchant. */
    private void updateResult() {
        ItemStack first = items.get(0), second = items.get(1);
        List<MerchantOffer> offers = new ArrayList<>(merchant.getOffers());
        if (chosen >= 0 && chosen < offers.size()) offers.add(0, offers.get(chosen));
        paid = null;
        if (!first.isEmpty() || !second.isEmpty()) {
            for (MerchantOffer offer : offers) {
                if (!offer.isOutOfStock() && (offer.satisfiedBy(first, second) || offer.satisfiedBy(second, first))) {
                    paid = offer;
                    break;
                }
            }
        }
        items.set(RESULT, paid == null ? ItemStack.EMPTY : paid.assemble());
        merchant.notifyTradeUpdated(items.get(RESULT));
    }

    @Override
    public void clearContent() { items.clear(); }
}
