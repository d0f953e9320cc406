// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A merchant's trading menu: two payment slots and the result slot over the merchant's offers, above the player's
 * inventory; closing it ends the trade and gives the payments back.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    /** The client's copy, over a merchant that holds the offers the server sends. */
    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, new ClientSideMerchant(inventory.player)); }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(trader, tradeContainer, 2, 220, 37));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, 108 + column * 18, 84 + row * 18));
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 108 + column * 18, 142));
    }

    public MerchantOffers getOffers() { return trader.getOffers(); }

    public void setOffers(MerchantOffers offers) { trader.overrideOffers(offers); }

    /** The offer chosen on the screen. */
    public void setSelectionHint(int index) { tradeContainer.setSelectionHint(index); }

    /**
     * For the chosen offer: what lies in the payment slots goes back to the inventory, then the inventory's stacks of
     * what the offer costs fill the payment slots.
     */
    public void tryMoveItems(int selected) {
        if (selected < 0 || selected >= getOffers().size()) return;
        for (int slot = 0; slot < 2; slot++) {
            ItemStack paid = tradeContainer.getItem(slot);
            if (paid.isEmpty()) continue;
            if (!moveItemStackTo(paid, 3, 39, true)) return;
            tradeContainer.setItem(slot, paid);
        }
        if (tradeContainer.getItem(0).isEmpty() && tradeContainer.getItem(1).isEmpty()) {
            MerchantOffer offer = getOffers().get(selected);
            fillPayment(0, offer.getItemCostA());
            offer.getItemCostB().ifPresent(cost -> fillPayment(1, cost));
        }
    }

    /** Gathers into the payment slot, up to a full stack, the inventory's stacks that the cost takes. */
    private void fillPayment(int payment, ItemCost cost) {
        for (int i = 3; i < 39; i++) {
            ItemStack stack = slots.get(i).getItem();
            ItemStack paid = tradeContainer.getItem(payment);
            if (stack.isEmpty() || !cost.test(stack) || !paid.isEmpty() && !ItemStack.isSameItemSameComponents(stack, paid)) continue;
            int room = stack.getMaxStackSize() - paid.getCount();
            if (room <= 0) return;
            int moved = Math.min(room, stack.getCount());
            tradeContainer.setItem(payment, stack.copyWithCount(paid.getCount() + moved));
            stack.shrink(moved);
        }
    }

    /** A shift-click: the result or a payment into the inventory, a stack between the inventory and the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        if (index == 2) {
            moved = moveItemStackTo(stack, 3, 39, true);
            if (moved) slot.onQuickCraft(stack, original);
        } else if (index > 2) {
            moved = index < 30 ? moveItemStackTo(stack, 30, 39, false) : moveItemStackTo(stack, 3, 30, false);
        } else {
            moved = moveItemStackTo(stack, 3, 39, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) { return trader.getTradingPlayer() == player; }

    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (trader.isClientSide()) return;
        for (int slot = 0; slot < 2; slot++) {
            ItemStack paid = tradeContainer.removeItemNoUpdate(slot);
            if (!paid.isEmpty()) player.getInventory().placeItemBackInInventory(paid);
        }
    }
}
