// Part of the stand-in for the game.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An anvil: two input slots and a result slot whose stack is worked out from the inputs and the typed name, taken for
 * its cost in experience levels.
 */
public class AnvilMenu extends AbstractContainerMenu {
    protected final SimpleContainer inputSlots = new SimpleContainer(2);
    protected final SimpleContainer resultSlots = new SimpleContainer(1);
    protected final ContainerLevelAccess access;
    protected final Player player;
    private String itemName = "";
    private int repairItemCountCost;
    private final DataSlot cost = DataSlot.standalone();

    public AnvilMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) { return false; }

            @Override
            public boolean mayPickup(Player taker) {
                return (taker.getAbilities().instabuild || taker.experienceLevel >= cost.get()) && cost.get() > 0;
            }

            @Override
            public void onTake(Player taker, ItemStack stack) {
                if (!taker.getAbilities().instabuild) taker.giveExperienceLevels(-cost.get());
                net.neoforged.neoforge.common.CommonHooks.onAnvilRepair(taker, stack, inputSlots.getItem(0), inputSlots.getItem(1));
                // The game may also damage or break the anvil when the result is taken; this stub
                // leaves the block as it is.
                takeResult();
            }
        });
        inputSlots.addListener(changed -> slotsChanged(changed));
        addDataSlot(cost);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    /**
     * Works out the result and its cost: the loader's anvil event may set them or refuse it; otherwise the left stack
     * renamed to the typed name for a level, or nothing.
     */
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        if (!left.isEmpty()) {
            net.neoforged.neoforge.event.AnvilUpdateEvent event =
                    net.neoforged.neoforge.common.CommonHooks.onAnvilChange(left, right, itemName, 0, player);
            if (event.isCanceled()) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                cost.set(0);
                broadcastChanges();
                return;
            }
            if (!event.getOutput().isEmpty()) {
                repairItemCountCost = event.getMaterialCost();
                cost.set((int) event.getCost());
                resultSlots.setItem(0, event.getOutput());
                broadcastChanges();
                return;
            }
        }
        // Unlike the game, which repairs the left stack from the right one, merges enchantments
        // and charges levels for each change, this stub only renames the left stack, for one
        // level, and gives no result while the right slot holds anything.
        if (left.isEmpty() || itemName.isBlank() || !right.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            cost.set(0);
        } else {
            cost.set(1);
            ItemStack result = left.copy();
            result.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(itemName));
            resultSlots.setItem(0, result);
        }
        broadcastChanges();
    }

    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    /** Taking the result uses up the left stack and the right stack's material. */
    private void takeResult() {
        inputSlots.setItem(0, ItemStack.EMPTY);
        ItemStack right = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && !right.isEmpty()) {
            right.shrink(repairItemCountCost);
            inputSlots.setItem(1, right.isEmpty() ? ItemStack.EMPTY : right);
        }
        repairItemCountCost = 0;
        cost.set(0);
    }

    public boolean setItemName(String name) {
        this.itemName = name;
        createResult();
        // Always true here, and the name is kept exactly as typed; the game refuses a name over
        // its length limit and returns false.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputSlots);
    }

    /** Open while its anvil stands within the player's reach (always, on the client). */
    @Override
    public boolean stillValid(Player player) { return stillValid(access, player, net.minecraft.world.level.block.Blocks.ANVIL); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, slots.size(), true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (index == 2) slot.onTake(player, original);
        return original;
    }
}
