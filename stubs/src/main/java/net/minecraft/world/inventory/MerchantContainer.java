// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A trading menu's three slots: two payments and the result. Whenever the payments change, the result is the offer they
 * pay for (the chosen one first), while it is in stock.
 */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable
    private MerchantOffer activeOffer;
    private int selectionHint;

    public MerchantContainer(Merchant merchant) { this.merchant = merchant; }

    @Override
    public int getContainerSize() { return itemStacks.size(); }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : itemStacks) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return itemStacks.get(slot); }

    /** The result is taken whole; taking from a payment works out the result again. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = itemStacks.get(slot);
        if (slot == 2 && !stack.isEmpty()) return ContainerHelper.removeItem(itemStacks, slot, stack.getCount());
        ItemStack taken = ContainerHelper.removeItem(itemStacks, slot, amount);
        if (!taken.isEmpty() && isPaymentSlot(slot)) updateSellItem();
        return taken;
    }

    private static boolean isPaymentSlot(int slot) { return slot != 2; }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(itemStacks, slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        if (isPaymentSlot(slot)) updateSellItem();
    }

    @Override
    public boolean stillValid(Player player) { return merchant.getTradingPlayer() == player; }

    @Override
    public void setChanged() { updateSellItem(); }

    /** Puts in the result slot what the payments buy, in either order, and tells the merchant. */
    public void updateSellItem() {
        activeOffer = null;
        ItemStack first = itemStacks.get(0), second = itemStacks.get(1);
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        if (first.isEmpty()) {
            setItem(2, ItemStack.EMPTY);
        } else {
            MerchantOffers offers = merchant.getOffers();
            if (!offers.isEmpty()) {
                MerchantOffer offer = offers.getRecipeFor(first, second, selectionHint);
                if (offer == null || offer.isOutOfStock()) {
                    activeOffer = offer;
                    offer = offers.getRecipeFor(second, first, selectionHint);
                }
                if (offer != null && !offer.isOutOfStock()) {
                    activeOffer = offer;
                    setItem(2, offer.assemble());
                } else {
                    setItem(2, ItemStack.EMPTY);
                }
            }
        }
        merchant.notifyTradeUpdated(getItem(2));
    }

    @Nullable
    public MerchantOffer getActiveOffer() { return activeOffer; }

    /** The offer chosen on the screen, looked at first. */
    public void setSelectionHint(int selectionHint) {
        this.selectionHint = selectionHint;
        updateSellItem();
    }

    @Override
    public void clearContent() {
        itemStacks.clear();
    }
}
