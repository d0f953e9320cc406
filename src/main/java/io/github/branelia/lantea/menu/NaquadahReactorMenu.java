package io.github.branelia.lantea.menu;

import io.github.branelia.lantea.blockentity.NaquadahReactorControllerBlockEntity;
import io.github.branelia.lantea.core.energy.NaquadahReactor;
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
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The menu behind the reactor GUI: the two reactor slots on the left, the player's
 * inventory below. Everything else it shows is read from its {@link ContainerData}.
 */
public class NaquadahReactorMenu extends AbstractContainerMenu {

    /** The full width of the screen. */
    public static final int WIDTH = 216;
    /** The part of the screen above the player's inventory. */
    public static final int TOP_HEIGHT = 131;
    /** The gap between that and the player's own slots. */
    public static final int GAP = 4;
    /** The player's own slots, which stay centred. */
    public static final int INVENTORY_WIDTH = 176;
    /**
     * The player's inventory panel, which stays centred: (216 - 176) / 2 = 20 on each side.
     */
    public static final int INVENTORY_HEIGHT = 98;
    /** The full height of the screen. */
    public static final int HEIGHT = TOP_HEIGHT + GAP + INVENTORY_HEIGHT;

    /** Each slot's place on the screen. */
    public static final int SLOT_X = 34;
    /**
     * The fuel slot.
     */
    public static final int FULL_SLOT_Y = 18;
    /**
     * The output slot, 36 pixels (two slot rows) below the fuel slot.
     */
    public static final int EMPTY_SLOT_Y = 54;

    /** The top-left corner of the player's inventory panel. */
    public static final int INVENTORY_LEFT = 20;
    /**
     * 131 + 4: the inventory panel starts just under TOP_HEIGHT and GAP.
     */
    public static final int INVENTORY_TOP = 135;

    /**
     * 8 pixels in from INVENTORY_LEFT (20 + 8).
     */
    public static final int INVENTORY_X = 28;
    /**
     * 18 pixels down from INVENTORY_TOP (135 + 18).
     */
    public static final int INVENTORY_Y = 153;
    /**
     * Three rows of 18 plus a 4-pixel gap below INVENTORY_Y: 153 + 54 + 4 = 211.
     */
    public static final int HOTBAR_Y = 211;

    /**
     * Menu slots 0 and 1 are the reactor's, and the player's 36 follow at 2 to 37. quickMoveStack
     * relies on this order.
     */
    private static final int OWN_SLOTS = 2;
    private static final int PLAYER_SLOTS = 36;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    /** The controller on the server, so button presses reach it; null on a client. */
    private final NaquadahReactorControllerBlockEntity controller;

    /** Server, from the block entity. */
    public NaquadahReactorMenu(int id, Inventory inventory, NaquadahReactorControllerBlockEntity controller) {
        this(id, inventory, controller.store(), controller.data(),
                ContainerLevelAccess.create(controller.getLevel(), controller.getBlockPos()), controller);
    }

    /** Client, from the open-menu packet. */
    public NaquadahReactorMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Sized to match the server's indices: two item slots, and data indices 0 to 11 as read by
        // the accessors below.
        this(id, inventory, new ItemStackHandler(2), new SimpleContainerData(NaquadahReactorControllerBlockEntity.DATA_COUNT), readPos(buffer), null);
    }

    /** Consumes the position from the packet; the client has no level access. */
    private static ContainerLevelAccess readPos(FriendlyByteBuf buffer) {
        // The position must still be read off so the packet is fully consumed, even though the
        // client cannot use it.
        buffer.readBlockPos();
        return ContainerLevelAccess.NULL;
    }

    private NaquadahReactorMenu(int id, Inventory inventory, IItemHandler store, ContainerData data,
            ContainerLevelAccess access, NaquadahReactorControllerBlockEntity controller) {
        super(LanteaMenus.NAQUADAH_REACTOR.get(), id);
        this.access = access;
        this.data = data;
        this.controller = controller;

        /* The fuel slot: only fuel goes in. */
        addSlot(new SlotItemHandler(store, NaquadahReactorControllerBlockEntity.FULL_SLOT, SLOT_X, FULL_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return NaquadahReactorControllerBlockEntity.isFuel(stack);
            }
        });
        /* Output only: nothing goes in, everything can come out. */
        addSlot(new SlotItemHandler(store, NaquadahReactorControllerBlockEntity.EMPTY_SLOT, SLOT_X, EMPTY_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 2 to 28 map to inventory indices 9 to 35, the main rows.
                addSlot(new Slot(inventory, 9 + row * 9 + column, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Menu slots 29 to 37 map to the hotbar, inventory indices 0 to 8.
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        addDataSlots(data);
    }

    /** Joins two 16-bit data slots into one value, low half first. */
    private long reading(int index) {
        // Each half is masked, so a half synced as a negative short adds no sign bits. Low 0x1234
        // with high 0x0002 reads 0x21234 = 74292. The result lies in 0 to 2^32 - 1.
        return (data.get(index) & 0xFFFFL) | ((long) (data.get(index + 1) & 0xFFFF) << 16);
    }

    public long buffer() {
        return reading(NaquadahReactorControllerBlockEntity.DATA_BUFFER);
    }

    public long making() {
        return reading(NaquadahReactorControllerBlockEntity.DATA_MAKING);
    }

    public long giving() {
        return reading(NaquadahReactorControllerBlockEntity.DATA_GIVING);
    }

    public int vials() {
        return (int) reading(NaquadahReactorControllerBlockEntity.DATA_VIALS);
    }

    public int heat() {
        return data.get(NaquadahReactorControllerBlockEntity.DATA_HEAT);
    }

    public NaquadahReactor.State state() {
        NaquadahReactor.State[] states = NaquadahReactor.State.values();
        int i = data.get(NaquadahReactorControllerBlockEntity.DATA_STATE);
        // An out-of-range or not-yet-synced index is clamped to the first or last state, so it
        // never throws.
        return states[Math.max(0, Math.min(states.length - 1, i))];
    }

    public boolean formed() {
        // Data slot 10 is a bit set: 1 means formed, 2 means started, 4 means switched on.
        return (data.get(NaquadahReactorControllerBlockEntity.DATA_FORMED) & 1) != 0;
    }

    public int restartBelow() {
        return data.get(NaquadahReactorControllerBlockEntity.DATA_RESTART);
    }

    /** Whether the player has switched it on. */
    public boolean on() {
        return (data.get(NaquadahReactorControllerBlockEntity.DATA_FORMED) & 4) != 0;
    }

    /** Whether it is actually running. */
    public boolean started() {
        return (data.get(NaquadahReactorControllerBlockEntity.DATA_FORMED) & 2) != 0;
    }

    /** Passes button ids 0 to 4 to the controller; server only. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On a client the controller is null, so this returns false there. Ids outside 0 to 4
        // never reach the controller.
        if (controller == null || id < 0 || id > 4) {
            return false;
        }

        controller.press(id);
        return true;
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
            // Searching from the end puts items into the hotbar (the last nine slots) before the
            // main rows.
            moved = moveItemStackTo(stack, OWN_SLOTS, OWN_SLOTS + PLAYER_SLOTS, true);
        } else if (NaquadahReactorControllerBlockEntity.isFuel(stack)) {
            // From the player's slots, only fuel moves, and only into slot 0. The output slot
            // refuses everything.
            moved = moveItemStackTo(stack, 0, 1, false);
        } else {
            return ItemStack.EMPTY;
        }

        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // A non-empty result makes the caller repeat the move; the empty returns above end it.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // 100 is 10 blocks squared. On a client the access is NULL, so this falls back to true.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof NaquadahReactorControllerBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 100.0D, true);
    }
}
