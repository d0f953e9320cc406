// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** An open screen's server side: its slots over containers, the stack on the cursor and the synced values. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
    }

    protected static void checkContainerDataCount(ContainerData data, int min) {
        if (data.getCount() < min) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + min);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public void addSlotListener(ContainerListener listener) {
        if (!containerListeners.contains(listener)) {
            containerListeners.add(listener);
            broadcastChanges();
        }
    }

    public void removeSlotListener(ContainerListener listener) { containerListeners.remove(listener); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    /** Tells the listeners about every slot and synced value that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : containerListeners) listener.slotChanged(this, i, copy);
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : containerListeners) listener.dataChanged(this, i, slot.get());
            }
        }
    }

    /**
     * The game resends the full state to the client through its synchronizer; here clearing the
     * last-seen copies only makes listeners hear again of each non-empty slot, and data values are
     * still sent only when flagged as changed.
     */
    public void broadcastFullState() {
        for (int i = 0; i < lastSlots.size(); i++) lastSlots.set(i, ItemStack.EMPTY);
        broadcastChanges();
    }

    public boolean clickMenuButton(Player player, int id) { return false; }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean isValidSlotIndex(int index) { return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size(); }

    /** A click on a slot, as the player's screen sends it: pick up, place, shift-move, swap with the hotbar or throw. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The game's drag-to-spread clicks (QUICK_CRAFT) have no branch here, so they do nothing
        // in this stub.
        Inventory inventory = player.getInventory();
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP) {
            // Unlike the game, no item gets first say over a pickup click here, as a bundle does
            // there.
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (button == 0) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int count = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    slot.tryRemove(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        carried = taken;
                        slot.onTake(player, taken);
                    });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) {
                        carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        ItemStack old = here;
                        slot.setByPlayer(carried);
                        carried = old;
                    }
                } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                    slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                        carried.grow(taken.getCount());
                        slot.onTake(player, taken);
                    });
                }
            }
            slot.setChanged();
        } else if (clickType == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotId);
            ItemStack hotbar = inventory.getItem(button);
            ItemStack here = slot.getItem();
            if (hotbar.isEmpty() && here.isEmpty()) return;
            if (hotbar.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, here);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, here);
                }
            } else if (here.isEmpty()) {
                if (slot.mayPlace(hotbar)) {
                    int max = slot.getMaxStackSize(hotbar);
                    if (hotbar.getCount() > max) slot.setByPlayer(hotbar.split(max));
                    else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(hotbar);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(hotbar) && hotbar.getCount() <= slot.getMaxStackSize(hotbar)) {
                slot.setByPlayer(hotbar);
                inventory.setItem(button, here);
                slot.onTake(player, here);
            }
        } else if (clickType == ClickType.CLONE && player.getAbilities().instabuild && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int count = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
            player.drop(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = slots.get(slotId);
            // The game gathers in two passes, taking from partial stacks before full ones, in a
            // direction set by the button, and lets the menu exclude slots; this stub takes in one
            // forward pass from any matching slot.
            if (!carried.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                for (Slot slot : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried) && slot.mayPickup(player)) {
                        ItemStack taken = slot.safeTake(slot.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
        }
    }

    /** When the menu closes: the stack on the cursor goes back to the player. */
    public void removed(Player player) {
        // The game does this only for a server player, and drops the stack instead of storing it
        // when that player is dead or has disconnected.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public void setData(int index, int value) { dataSlots.get(index).set(value); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    public int getStateId() { return stateId; }

    public int incrementStateId() { return stateId = stateId + 1 & 32767; }

    /**
     * Moves as much of {@code stack} as fits into the slots from {@code start} (inclusive) to {@code end} (exclusive):
     * first onto equal stacks, then into empty slots, from the end when {@code reverse}. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int n = 0; n < end - start; n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
