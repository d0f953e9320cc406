package io.github.branelia.lantea.menu;

import io.github.branelia.lantea.blockentity.NaquadahRefineryBlockEntity;
import io.github.branelia.lantea.registry.LanteaMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu layout for the naquadah refinery.
 */
public class NaquadahRefineryMenu extends AbstractContainerMenu {
    /**
     * Menu slots 0 to 5 are the refinery's, in item-handler order. OWN_SLOTS and keptForTheOther's
     * indices 0 and 2 depend on that order.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 166;

    // Slot coordinates are relative to the top-left of the GUI.
    public static final int WATER_SLOT_X = 35;
    public static final int WATER_SLOT_Y = 18;
    public static final int BUCKET_SLOT_X = 35;
    public static final int BUCKET_SLOT_Y = 54;
    public static final int LEFT_INPUT_SLOT_X = 66;
    public static final int LEFT_INPUT_SLOT_Y = 18;
    public static final int RIGHT_INPUT_SLOT_X = 84;
    public static final int RIGHT_INPUT_SLOT_Y = 18;
    public static final int FUEL_SLOT_X = 75;
    public static final int FUEL_SLOT_Y = 54;
    public static final int FULL_SLOT_X = 136;
    public static final int FULL_SLOT_Y = 35;

    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 84;
    /**
     * Three rows of 18 plus a 4-pixel gap: 84 + 54 + 4 = 142.
     */
    public static final int HOTBAR_Y = 142;

    private static final int OWN_SLOTS = 6; // the refinery's own slots
    private static final int PLAYER_SLOTS = 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Server side, opened from a block entity. */
    public NaquadahRefineryMenu(int id, Inventory inventory, NaquadahRefineryBlockEntity refinery) {
        this(id, inventory, refinery.items(), refinery.data(),
                ContainerLevelAccess.create(refinery.getLevel(), refinery.getBlockPos()));
    }

    /** Client side, from the open-menu packet — rebuilds a throwaway backing store. */
    public NaquadahRefineryMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // A local handler with a no-op change callback. Its slot count has to match the six slots
        // added below.
        this(id, inventory, NaquadahRefineryBlockEntity.itemHandler(() -> {}),
                new SimpleContainerData(NaquadahRefineryBlockEntity.DATA_COUNT), readPos(buffer));
    }

    /** Consumes the position from the packet; the client has no level access. */
    private static ContainerLevelAccess readPos(FriendlyByteBuf buffer) {
        buffer.readBlockPos();
        return ContainerLevelAccess.NULL;
    }

    private NaquadahRefineryMenu(int id, Inventory inventory, IItemHandler items, ContainerData data,
            ContainerLevelAccess access) {
        super(LanteaMenus.NAQUADAH_REFINERY.get(), id);
        this.access = access;
        this.data = data;

        // Block-entity slots, in the same order as the item handler.
        addSlot(new SlotItemHandler(items, NaquadahRefineryBlockEntity.LEFT_INPUT_SLOT, LEFT_INPUT_SLOT_X, LEFT_INPUT_SLOT_Y));
        addSlot(new SlotItemHandler(items, NaquadahRefineryBlockEntity.WATER_SLOT, WATER_SLOT_X, WATER_SLOT_Y));
        addSlot(new SlotItemHandler(items, NaquadahRefineryBlockEntity.RIGHT_INPUT_SLOT, RIGHT_INPUT_SLOT_X, RIGHT_INPUT_SLOT_Y));
        addSlot(new SlotItemHandler(items, NaquadahRefineryBlockEntity.FULL_SLOT, FULL_SLOT_X, FULL_SLOT_Y));
        addSlot(new SlotItemHandler(items, NaquadahRefineryBlockEntity.BUCKET_SLOT, BUCKET_SLOT_X, BUCKET_SLOT_Y));
        addSlot(new SlotItemHandler(items, NaquadahRefineryBlockEntity.FUEL_SLOT, FUEL_SLOT_X, FUEL_SLOT_Y));

        // Player inventory and hotbar.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column,
                        INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // Sync the progress values to the client.
        addDataSlots(data);
    }

    public int progress() {
        return data.get(NaquadahRefineryBlockEntity.DATA_PROGRESS);
    }

    public int water() {
        return data.get(NaquadahRefineryBlockEntity.DATA_WATER);
    }

    public int flame() {
        return data.get(NaquadahRefineryBlockEntity.DATA_FLAME);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;

        if (index < OWN_SLOTS) {
            // From a machine slot to the player's own inventory and hotbar.
            moved = moveItemStackTo(stack, OWN_SLOTS, OWN_SLOTS + PLAYER_SLOTS, true);
        } else {
            // From the player's own inventory to a machine slot the item can actually go in,
            // trying filled slots of the same item before empty ones.
            moved = false;

            // First pass: only slots already holding the same item that also accept it, so
            // existing stacks grow before an empty slot is started.
            for (int own = 0; own < OWN_SLOTS && !moved; own++) {
                Slot target = slots.get(own);
                // Only the item is compared here; moveItemStackTo still merges only stacks with
                // matching components.
                if (target.hasItem() && target.getItem().is(stack.getItem()) && target.mayPlace(stack)) {
                    moved = moveItemStackTo(stack, own, own + 1, false);
                }
            }
            // Second pass: any slot that accepts the stack. An empty input is skipped if the other
            // input already holds this item.
            for (int own = 0; own < OWN_SLOTS && !moved; own++) {
                if (slots.get(own).mayPlace(stack) && !keptForTheOther(own, stack)) {
                    moved = moveItemStackTo(stack, own, own + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }

        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    /**
     * Whether this is an empty input slot while the other input slot already holds the same
     * item, so the item is not spread over both inputs.
     */
    private boolean keptForTheOther(int own, ItemStack stack) {
        int left = 0;
        int right = 2;
        if (own != left && own != right) {
            return false;
        }
        if (slots.get(own).hasItem()) {
            return false;
        }
        // Left input is slot 0, right is 2. With left holding the item and right empty, right
        // returns true and gets nothing from this pass.
        return slots.get(own == left ? right : left).getItem().is(stack.getItem());
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared. On a client the access is NULL, so this falls back to true.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof NaquadahRefineryBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D, true);
    }
}
