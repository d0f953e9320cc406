// Part of the stand-in for the game.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public static int getSelectionSize() { return 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    /** One notch of the wheel: up (positive) selects the hotbar slot to the left, down the one to the right, wrapping. */
    public void swapPaint(double direction) {
        selected = Math.floorMod(selected - (int) Math.signum(direction), getSelectionSize());
    }

    private boolean hasRemainingSpaceForItem(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable() && here.getCount() < here.getMaxStackSize();
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return -1;
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    /** Puts the stack into the slot (or the best slots when -1); the stack shrinks by what went in. */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                // Unlike the game, no pop time is set on the placed stack, so it plays no pickup
                // animation.
                items.set(slot, stack.copyAndClear());
                return true;
            }
            if (player.getAbilities().instabuild) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int count;
        do {
            count = stack.getCount();
            if (slot == -1) stack.setCount(addResource(stack));
            else stack.setCount(addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < count);
        if (stack.getCount() == count && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < count;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int remaining = stack.getCount();
        ItemStack here = getItem(slot);
        if (here.isEmpty()) {
            here = stack.copyWithCount(0);
            setItem(slot, here);
        }
        int room = Math.min(here.getMaxStackSize(), 99) - here.getCount();
        int moved = Math.min(remaining, room);
        if (moved == 0) return remaining;
        // No pop time is set here either, unlike the game.
        here.grow(moved);
        return remaining - moved;
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            // sendPacket is ignored. The game sends a slot update to a server player, while this
            // stub counts a change through setChanged instead.
            if (add(slot, stack.split(room))) setChanged();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot).isEmpty() ? ItemStack.EMPTY : list.get(slot).split(count);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    public ItemStack removeItemNoUpdate(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                ItemStack stack = list.get(slot);
                list.set(slot, ItemStack.EMPTY);
                return stack;
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.isEmpty()) return false;
        return true;
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            CompoundTag tag = new CompoundTag();
            tag.putByte("Slot", (byte) slot);
            list.add(stack.save(player.registryAccess(), tag));
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, stack);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < 151) offhand.set(slot - 150, stack);
        }
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        }
        return false;
    }


    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack here : list) if (predicate.test(here)) return true;
        return false;
    }

    public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).getItem().equals(item)) count += getItem(i).getCount();
        return count;
    }

    public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }
    public boolean stillValid(Player player) { return !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0; }

    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /** Ticks every carried stack, as the player's tick does: the item's inventoryTick. */
    public void tick() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int i = 0; i < compartment.size(); i++) {
                if (!compartment.get(i).isEmpty()) compartment.get(i).inventoryTick(player.level(), player, i, selected == i && compartment == items);
            }
        }
    }
}
