/*
 * A container menu for installing a DHD's devices: the power source, power crystal,
 * Master-Crystal, auxiliary crystals and shield crystal sit above the player's inventory, in
 * either the panel layout or the console layout. On the server, its slots wrap the block entity's
 * own handlers. On the client, it builds fresh handlers of the same kinds, which menu sync fills.
 * Every device slot checks the Security-Crystal found in the auxiliary slots: a sealed one stops
 * players it doesn't allow from placing or taking items, seating an unsealed one seals it to the
 * viewer, and taking one out unseals it. Shift-clicks send each crystal to the slot that fits its
 * kind.
 */
package io.github.branelia.lantea.menu;

import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdCrystals;
import io.github.branelia.lantea.core.dial.DhdSecurity;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaMenus;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** The DHD installation screen: the power source, the crystal and the Master-Crystal. */
public class DhdPowerMenu extends AbstractContainerMenu {

    /**
     * Screen size for the panel layout; a console uses CONSOLE_WIDTH and CONSOLE_HEIGHT instead.
     */
    public static final int WIDTH = 290;
    public static final int HEIGHT = 213;

    // Slot positions on the DHD panel: source, power crystal, Master-Crystal, then four auxiliary slots.
    public static final int SOURCE_SLOT_X = 28;
    public static final int SOURCE_SLOT_Y = 59;
    public static final int POWER_CRYSTAL_SLOT_X = 62;
    public static final int POWER_CRYSTAL_SLOT_Y = 59;
    public static final int MASTER_SLOT_X = 137;
    public static final int MASTER_SLOT_Y = 59;
    
    /**
     * One {x, y} pair per auxiliary slot, indexed by the auxiliary handler's slot number; the
     * constructor reads DhdCrystals.AUXILIARY_SLOTS rows, so the array must have at least that
     * many.
     */
    public static final int[][] AUXILIARY_SLOTS_AT = { {117, 39}, {157, 39}, {117, 79}, {157, 79} };
    
    public static final int INVENTORY_X = 64;
    public static final int INVENTORY_Y = 129;
    public static final int HOTBAR_Y = 187;

    /**
     * Menu indices follow the order in which the constructor adds slots: source 0, power crystal
     * 1, Master 2, auxiliary from 3 up to AUXILIARY_END, shield 7, then the player's slots;
     * quickMoveStack and the getters rely on that order.
     */
    public static final int SOURCE_SLOT = 0;
    public static final int POWER_CRYSTAL_SLOT = 1;
    public static final int MASTER_SLOT = 2;
    public static final int FIRST_AUXILIARY_SLOT = 3;
    public static final int AUXILIARY_END = 7; // Exclusive
    /** The Shield-Crystal slot, active only on a console. */
    public static final int SHIELD_SLOT = 7;
    public static final int SHIELD_SLOT_X = 24;
    public static final int SHIELD_SLOT_Y = 150;
    
    /**
     * Device slots come first, so any menu index below DEVICE_SLOTS belongs to the DHD, and the
     * next PLAYER_SLOTS (27 main plus 9 hotbar) belong to the player.
     */
    public static final int DEVICE_SLOTS = 8;
    private static final int PLAYER_SLOTS = 36;

    /** The layout used when the menu is opened on an Atlantis console. */
    public static final int CONSOLE_WIDTH = 268;
    public static final int CONSOLE_HEIGHT = 227;
    public static final int CONSOLE_MASTER_X = 14;
    public static final int CONSOLE_MASTER_Y = 31;
    public static final int[][] CONSOLE_AUXILIARY_AT =
            { { 52, 31 }, { 70, 31 }, { 88, 31 }, { 106, 31 } };
    public static final int CONSOLE_SOURCE_X = 14;
    public static final int CONSOLE_SOURCE_Y = 69;
    public static final int CONSOLE_POWER_CRYSTAL_X = 32;
    public static final int CONSOLE_POWER_CRYSTAL_Y = 69;
    public static final int CONSOLE_SHIELD_X = 14;
    public static final int CONSOLE_SHIELD_Y = 107;
    public static final int CONSOLE_INVENTORY_X = 53;
    public static final int CONSOLE_INVENTORY_Y = 145;
    public static final int CONSOLE_HOTBAR_Y = 203;

    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final Player viewer;
    private final boolean console;

    /**
     * Server side: the slots wrap the block entity's live handlers, so changes made in the menu
     * write straight into the DHD, and validity is checked against the real level and position.
     */
    public DhdPowerMenu(int id, Inventory inventory, DhdBlockEntity dhd) {
        this(id, inventory, dhd.powerSlot(), dhd.powerCrystalSlot(), dhd.masterSlot(),
                dhd.auxiliarySlots(), dhd.shieldCrystalSlot(), dhd.getBlockPos(),
                ContainerLevelAccess.create(dhd.getLevel(), dhd.getBlockPos()), dhd.isConsole());
    }

    /** Client side: empty handlers, filled by menu sync. */
    public DhdPowerMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        // The source handler accepts only what PowerSources.accepts allows, so placement on the
        // client is tested the same way; the console flag passed here is false, and the
        // constructor derives it from the block instead.
        this(id, inventory, new ItemStackHandler(1) {
                    @Override
                    public boolean isItemValid(int slot, ItemStack stack) {
                        return PowerSources.accepts(stack);
                    }
                }, DhdBlockEntity.powerCrystalHandler(() -> {}),
                DhdBlockEntity.masterHandler(() -> {}),
                DhdBlockEntity.auxiliaryHandler(() -> {}),
                DhdBlockEntity.shieldHandler(() -> {}), data.readBlockPos(), ContainerLevelAccess.NULL, false);
    }

    private DhdPowerMenu(
            int id, Inventory inventory, IItemHandler source, IItemHandler powerCrystal, IItemHandler master,
            IItemHandler auxiliary, IItemHandler shield, BlockPos pos, ContainerLevelAccess access,
            boolean console) {
        super(LanteaMenus.DHD_POWER.get(), id);
        // The block at the position also tells a console apart, e.g. on the client.
        this.console = console || inventory.player.level().getBlockState(pos).getBlock() instanceof AtlantisConsoleBlock;
        this.pos = pos;
        this.access = access;
        this.viewer = inventory.player;
        boolean onConsole = this.console;
        addSlot(new DeviceSlot(source, 0,
                onConsole ? CONSOLE_SOURCE_X : SOURCE_SLOT_X, onConsole ? CONSOLE_SOURCE_Y : SOURCE_SLOT_Y));
        addSlot(new DeviceSlot(powerCrystal, 0,
                onConsole ? CONSOLE_POWER_CRYSTAL_X : POWER_CRYSTAL_SLOT_X,
                onConsole ? CONSOLE_POWER_CRYSTAL_Y : POWER_CRYSTAL_SLOT_Y));
        addSlot(new DeviceSlot(master, 0,
                onConsole ? CONSOLE_MASTER_X : MASTER_SLOT_X, onConsole ? CONSOLE_MASTER_Y : MASTER_SLOT_Y));
        int[][] auxiliaryAt = onConsole ? CONSOLE_AUXILIARY_AT : AUXILIARY_SLOTS_AT;
        // Each auxiliary menu slot wraps a different index of the one shared auxiliary handler;
        // for example, the third pass wraps handler index 2 at auxiliaryAt[2] and becomes menu
        // slot 5.
        for (int slot = 0; slot < DhdCrystals.AUXILIARY_SLOTS; slot++) {
            addSlot(new DeviceSlot(auxiliary, slot,
                    auxiliaryAt[slot][0], auxiliaryAt[slot][1]));
        }
        // The shield slot is added in both layouts so the menu indices stay the same; off a
        // console it is hidden and refuses items.
        addSlot(new DeviceSlot(shield, 0,
                onConsole ? CONSOLE_SHIELD_X : SHIELD_SLOT_X, onConsole ? CONSOLE_SHIELD_Y : SHIELD_SLOT_Y) {
            // Only a console has a shield slot.
            @Override
            public boolean isActive() {
                return DhdPowerMenu.this.console;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return DhdPowerMenu.this.console && super.mayPlace(stack);
            }
        });

        // Main rows use inventory indices 9 to 35 and menu slots 8 to 34, and the hotbar
        // (inventory 0 to 8) follows as menu slots 35 to 43; for example, row 1, column 2 is
        // inventory slot 9 + 9 + 2 = 20, drawn at inventoryX + 36, inventoryY + 18.
        int inventoryX = onConsole ? CONSOLE_INVENTORY_X : INVENTORY_X;
        int inventoryY = onConsole ? CONSOLE_INVENTORY_Y : INVENTORY_Y;
        int hotbarY = onConsole ? CONSOLE_HOTBAR_Y : HOTBAR_Y;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column,
                        inventoryX + column * 18, inventoryY + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, inventoryX + column * 18, hotbarY));
        }
    }

    public BlockPos pos() {
        return pos;
    }

    /** The item in the power source slot. */
    public ItemStack source() {
        return getSlot(SOURCE_SLOT).getItem();
    }

    /** Whether this menu was opened on an Atlantis console. */
    public boolean console() {
        return console;
    }

    /**
     * Whether the Master-Crystal slot holds a crystal that fits it.
     */
    public boolean hasMasterCrystal() {
        // A non-crystal gives an empty Optional, which maps to false, and so does a crystal that
        // doesn't fit the Master slot.
        return DhdCrystalItem.of(getSlot(MASTER_SLOT).getItem())
                .map(DhdCrystals::fitsMaster).orElse(false);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click handling: returns a copy of the stack as it was when anything moved, and
        // ItemStack.EMPTY when nothing did, which stops the caller from repeating the move.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        
        boolean moved;
        if (index < DEVICE_SLOTS) {
            // Device to inventory: a Security-Crystal leaves unsealed, and keeps its seal if it couldn't move.
            DhdSecurity seal = DhdCrystalItem.is(stack, DhdCrystal.SECURITY)
                    ? DhdCrystalItem.security(stack) : null;
            if (seal != null) {
                DhdCrystalItem.setSecurity(stack, seal.unsealed());
            }
            // With the reverse flag set, the search starts at the last player slot, so the hotbar
            // fills before the main rows.
            moved = moveItemStackTo(stack, DEVICE_SLOTS, DEVICE_SLOTS + PLAYER_SLOTS, true);
            if (seal != null && !moved) {
                DhdCrystalItem.setSecurity(stack, seal);
            }
        } else {
            // Routing by kind: a non-crystal can only go to the power source slot, and a crystal
            // goes to the power, shield or auxiliary slots, or to the Master slot when none of
            // those fits.
            Optional<DhdCrystal> crystal = DhdCrystalItem.of(stack);
            if (crystal.isEmpty()) {
                moved = moveItemStackTo(stack, SOURCE_SLOT, SOURCE_SLOT + 1, false);
            } else if (DhdCrystals.fitsPower(crystal.get())) {
                moved = moveItemStackTo(stack, POWER_CRYSTAL_SLOT, POWER_CRYSTAL_SLOT + 1, false);
            } else if (DhdCrystals.fitsShield(crystal.get())) {
                // A console only: elsewhere the shield slot is inactive.
                moved = console && moveItemStackTo(stack, SHIELD_SLOT, SHIELD_SLOT + 1, false);
            } else if (crystal.get().auxiliary()) {
                // Any of the auxiliary slots may take it; moveItemStackTo first merges into
                // matching stacks, then fills empty slots.
                moved = moveItemStackTo(stack, FIRST_AUXILIARY_SLOT, AUXILIARY_END, false);
            } else {
                moved = moveItemStackTo(stack, MASTER_SLOT, MASTER_SLOT + 1, false);
            }
        }
        
        if (!moved) {
            return ItemStack.EMPTY;
        }
        // When the whole stack moved, setByPlayer empties the slot so its change handling runs;
        // after a partial move, setChanged records the smaller count.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open while the block at the position is still a DHD or an Atlantis console and the
        // player is within 8 blocks of its centre (squared distance 64); with the client's
        // ContainerLevelAccess.NULL, evaluate returns the default true.
        return access.evaluate((level, pos) -> (level.getBlockState(pos).getBlock() instanceof DhdBlock
                        || level.getBlockState(pos).getBlock() instanceof AtlantisConsoleBlock)
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= 8 * 8, true);
    }

    /** The Security-Crystal's seal from the auxiliary slots; empty if absent. */
    private Optional<DhdSecurity> security() {
        // Only the first Security-Crystal in slot order counts; any later one is ignored.
        for (int slot = FIRST_AUXILIARY_SLOT; slot < AUXILIARY_END; slot++) {
            ItemStack candidate = getSlot(slot).getItem();
            if (DhdCrystalItem.is(candidate, DhdCrystal.SECURITY)) {
                return Optional.of(DhdCrystalItem.security(candidate));
            }
        }
        return Optional.empty();
    }

    /** A device slot the Security-Crystal's seal governs. */
    private class DeviceSlot extends SlotItemHandler {

        DeviceSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        /**
         * Locks the player out only when a Security-Crystal is present, sealed, and doesn't allow
         * this player's UUID and name; without a crystal, or with an unsealed one, no one is
         * locked.
         */
        private boolean locked(Player player) {
            return security().filter(DhdSecurity::sealed)
                    .map(seal -> !seal.allows(player.getUUID(), player.getGameProfile().getName()))
                    .orElse(false);
        }

        @Override
        public boolean mayPickup(Player player) {
            if (!super.mayPickup(player)) {
                return false;
            }
            // A Security-Crystal decides itself who may remove it.
            if (DhdCrystalItem.is(getItem(), DhdCrystal.SECURITY)) {
                // The crystal's own mayRemove answer replaces the lock check, so the seal doesn't
                // apply to the slot holding the crystal.
                return DhdCrystalItem.security(getItem()).mayRemove(player.getUUID());
            }
            return !locked(player);
        }

        /**
         * Tested against the menu's viewer, since mayPlace is given no player.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Nothing may be placed while a seal locks the viewer out.
            return super.mayPlace(stack) && !locked(viewer);
        }

        @Override
        public void set(ItemStack stack) {
            // An unsealed Security-Crystal is sealed by the viewer when seated.
            if (DhdCrystalItem.is(stack, DhdCrystal.SECURITY)
                    && !DhdCrystalItem.security(stack).sealed()) {
                // The seal records the viewer's UUID and profile name as its member.
                DhdCrystalItem.setSecurity(stack, DhdCrystalItem.security(stack).sealedBy(
                        new DhdSecurity.Member(Optional.of(viewer.getUUID()),
                                viewer.getGameProfile().getName())));
            }
            super.set(stack);
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            // A Security-Crystal taken out leaves unsealed.
            if (DhdCrystalItem.is(stack, DhdCrystal.SECURITY)) {
                DhdCrystalItem.setSecurity(stack, DhdCrystalItem.security(stack).unsealed());
            }
            super.onTake(player, stack);
        }
    }
}
