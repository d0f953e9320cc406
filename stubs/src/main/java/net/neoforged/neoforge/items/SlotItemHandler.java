// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.Slot;

/** A menu slot showing one slot of an item handler. */
public class SlotItemHandler extends Slot {
    private static final Container EMPTY_INVENTORY = new SimpleContainer(0);
    private final IItemHandler itemHandler;
    private final int slotIndex;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(EMPTY_INVENTORY, index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.slotIndex = index;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return itemHandler.isItemValid(slotIndex, stack);
    }

    @Override
    public ItemStack getItem() { return itemHandler.getStackInSlot(slotIndex); }

    @Override
    public void set(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(slotIndex, stack);
        setChanged();
    }

    public void initialize(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(slotIndex, stack);
        setChanged();
    }

    @Override
    public void onQuickCraft(ItemStack oldStackIn, ItemStack newStackIn) {
    }

    @Override
    public int getMaxStackSize() { return itemHandler.getSlotLimit(slotIndex); }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        ItemStack maxAdd = stack.copyWithCount(stack.getMaxStackSize());
        IItemHandler handler = getItemHandler();
        ItemStack current = handler.getStackInSlot(slotIndex);
        if (handler instanceof IItemHandlerModifiable modifiable) {
            modifiable.setStackInSlot(slotIndex, ItemStack.EMPTY);
            ItemStack remainder = modifiable.insertItem(slotIndex, maxAdd, true);
            modifiable.setStackInSlot(slotIndex, current);
            return maxAdd.getCount() - remainder.getCount();
        }
        ItemStack remainder = handler.insertItem(slotIndex, maxAdd, true);
        return current.getCount() + maxAdd.getCount() - remainder.getCount();
    }

    @Override
    public boolean mayPickup(Player player) { return !itemHandler.extractItem(slotIndex, 1, true).isEmpty(); }

    @Override
    public ItemStack remove(int amount) { return itemHandler.extractItem(slotIndex, amount, false); }

    public IItemHandler getItemHandler() { return itemHandler; }
}
