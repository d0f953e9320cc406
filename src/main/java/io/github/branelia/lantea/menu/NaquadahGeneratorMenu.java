/*
 * A container menu that pairs the Naquadah generator's two-slot vial store with the player's
 * inventory and mirrors the generator's readings through synced data slots. On the server, it
 * wraps the block entity's store and data. On the client, it builds an empty store and a
 * SimpleContainerData of DATA_COUNT entries, which sync fills. Each reading is a number spread
 * over two data entries and joined back together by reading(). Shift-clicking sends generator
 * items back to the player and fuel into the full-vial slot.
 */
package io.github.branelia.lantea.menu;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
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

/** The Naquadah generator's screen: the vial slots and the generator's readings. */
public class NaquadahGeneratorMenu extends AbstractContainerMenu {

    public static final int WIDTH = 176;
    public static final int HEIGHT = 222;
    public static final int VIAL_SLOT_X = 10;
    public static final int FULL_SLOT_Y = 20;
    public static final int EMPTY_SLOT_Y = 54;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 140;
    public static final int HOTBAR_Y = 198;

    /**
     * Slot order follows the constructor: full vials at 0, empty vials at 1, then 36 player slots
     * starting at OWN_SLOTS.
     */
    private static final int FULL_SLOT = 0;
    private static final int EMPTY_SLOT = 1;
    private static final int OWN_SLOTS = 2;
    private static final int PLAYER_SLOTS = 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    public NaquadahGeneratorMenu(
            int id, Inventory inventory, NaquadahGeneratorBlockEntity generator) {
        this(id, inventory, generator.store(), generator.data(),
                ContainerLevelAccess.create(generator.getLevel(), generator.getBlockPos()));
    }

    /** Client side: an empty store and data, filled by menu sync. */
    public NaquadahGeneratorMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Both constructors must build the same slots and data count in the same order, or sync
        // would fill the wrong entries.
        this(id, inventory, NaquadahGeneratorBlockEntity.storeHandler(() -> {}),
                new SimpleContainerData(NaquadahGeneratorBlockEntity.DATA_COUNT),
                readPos(buffer));
    }

    private static ContainerLevelAccess readPos(FriendlyByteBuf buffer) {
        // The position the server wrote must still be read from the buffer, but the client menu
        // has no use for it, so access is NULL and stillValid answers true here.
        buffer.readBlockPos();
        return ContainerLevelAccess.NULL;
    }

    private NaquadahGeneratorMenu(
            int id, Inventory inventory, IItemHandler store, ContainerData data,
            ContainerLevelAccess access) {
        super(LanteaMenus.NAQUADAH_GENERATOR.get(), id);
        this.access = access;
        this.data = data;

        addSlot(new SlotItemHandler(store, FULL_SLOT, VIAL_SLOT_X, FULL_SLOT_Y));
        addSlot(new SlotItemHandler(store, EMPTY_SLOT, VIAL_SLOT_X, EMPTY_SLOT_Y));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column,
                        INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // Registers every data entry for syncing, so the client copy receives the server's values.
        addDataSlots(data);
    }

    public long maxOutput() {
        return reading(NaquadahGeneratorBlockEntity.DATA_MAX_OUTPUT);
    }

    public long tank() {
        return reading(NaquadahGeneratorBlockEntity.DATA_TANK);
    }

    public long tankSize() {
        return reading(NaquadahGeneratorBlockEntity.DATA_TANK_SIZE);
    }

    public long pouring() {
        return reading(NaquadahGeneratorBlockEntity.DATA_POURING);
    }

    public long draw() {
        return reading(NaquadahGeneratorBlockEntity.DATA_DRAW);
    }

    public long buffer() {
        return reading(NaquadahGeneratorBlockEntity.DATA_BUFFER);
    }

    public long bufferSize() {
        return reading(NaquadahGeneratorBlockEntity.DATA_BUFFER_SIZE);
    }

    public long charging() {
        return reading(NaquadahGeneratorBlockEntity.DATA_CHARGING);
    }

    public long rightOutput() {
        return reading(NaquadahGeneratorBlockEntity.DATA_RIGHT);
    }

    public long leftOutput() {
        return reading(NaquadahGeneratorBlockEntity.DATA_LEFT);
    }

    public int fullVials() {
        // Counts the stack in the full-vial slot; an empty slot gives 0.
        return getSlot(FULL_SLOT).getItem().getCount();
    }

    /** A value split over two data slots of 16 bits each, low half first. */
    private long reading(int index) {
        // The low half comes from index and the high half from index + 1, each masked to 16 bits
        // so a half never carries sign bits; for example, entries 5 and 2 give 5 + 2 × 65536 =
        // 131077.
        return (data.get(index) & 0xffffL) | (long) (data.get(index + 1) & 0xffff) << 16;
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
            // Generator slots go back to the player's inventory.
            moved = moveItemStackTo(stack, OWN_SLOTS, OWN_SLOTS + PLAYER_SLOTS, true);
        } else if (NaquadahGeneratorBlockEntity.isFuel(stack)) {
            // Only the full-vial slot takes shift-clicked fuel; the empty-vial slot is never a
            // target here.
            moved = moveItemStackTo(stack, FULL_SLOT, FULL_SLOT + 1, false);
        } else {
            // Non-fuel items from the player's side stay put, and returning EMPTY ends the
            // shift-click.
            return ItemStack.EMPTY;
        }

        if (!moved) {
            return ItemStack.EMPTY;
        }
        // When the whole stack moved, setByPlayer empties the slot; after a partial move,
        // setChanged records the smaller count.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open while a generator block entity stands at the position and the player is
        // within 8 blocks of its centre; on the client, the NULL access gives the default true.
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof NaquadahGeneratorBlockEntity
                        && player.distanceToSqr(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 8 * 8,
                true);
    }
}
