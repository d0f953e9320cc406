package io.github.branelia.lantea.menu;

import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.registry.LanteaMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The menu behind the charger: nothing but what {@link io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity}
 * put in its data slots, read off into places that say what they are.
 */
public class WraithDartChargerMenu extends AbstractContainerMenu {

    /** Button ids. */
    public static final int ON = 0;
    public static final int OFF = 1;
    public static final int TAKES_IN = 2;
    public static final int TAKES_NOTHING = 3;
    public static final int CHARGES = 4;
    /**
     * Ids GIVE to GIVE + 20 set the give percentage; see apply.
     */
    public static final int GIVE = 10;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    /** The charger's position. */
    private final BlockPos pos;

    /** Server: the charger's own data. */
    public WraithDartChargerMenu(int id, Inventory inventory, WraithDartChargerBlockEntity charger) {
        this(id, charger.data(), charger.getBlockPos(),
                ContainerLevelAccess.create(charger.getLevel(), charger.getBlockPos()));
    }

    /** Client: the packet carries only the position. */
    public WraithDartChargerMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Twelve values, matching data indices 0 to 11 read below.
        this(id, new SimpleContainerData(WraithDartChargerBlockEntity.DATA_COUNT),
                buffer.readBlockPos(), ContainerLevelAccess.NULL);
    }

    private WraithDartChargerMenu(int id, ContainerData data, BlockPos pos, ContainerLevelAccess access) {
        super(LanteaMenus.WRAITH_DART_CHARGER.get(), id);
        this.access = access;
        this.data = data;
        this.pos = pos;

        /* No item slots: only the charger's data is synced. */
        addDataSlots(data);
    }

    public BlockPos pos() {
        return pos;
    }

    /** Joins two 16-bit data slots into one int, low half first. */
    private int whole(int index) {
        // The high half is shifted into the int's sign bit, so a high half of 0x8000 or more reads
        // negative. Both halves 0xFFFF give -1.
        return (data.get(index) & 0xFFFF) | ((data.get(index + 1) & 0xFFFF) << 16);
    }

    /** Never negative. */
    public long stored() {
        // A negative value from whole reads as 0.
        return Math.max(0, whole(WraithDartChargerBlockEntity.DATA_STORED));
    }

    public int in() {
        return whole(WraithDartChargerBlockEntity.DATA_IN);
    }

    public int out() {
        return whole(WraithDartChargerBlockEntity.DATA_OUT);
    }

    /** The give setting, as a percentage. */
    public int give() {
        // Masked, so it reads 0 to 65535 however the slot was synced.
        return data.get(WraithDartChargerBlockEntity.DATA_GIVE) & 0xFFFF;
    }

    private boolean flag(int flag) {
        return (data.get(WraithDartChargerBlockEntity.DATA_FLAGS) & flag) != 0;
    }

    public boolean on() {
        return flag(WraithDartChargerBlockEntity.FLAG_ON);
    }

    public boolean takesIn() {
        return flag(WraithDartChargerBlockEntity.FLAG_TAKES_IN);
    }

    public boolean charging() {
        return flag(WraithDartChargerBlockEntity.FLAG_CHARGES);
    }

    public int dart() {
        return whole(WraithDartChargerBlockEntity.DATA_DART);
    }

    public int dartCharge() {
        // The cast keeps the low 16 bits as signed, so 0xFFFF reads -1.
        return (short) data.get(WraithDartChargerBlockEntity.DATA_DART_CHARGE);
    }

    public int cables() {
        // Only the low six bits are kept, giving 0 to 63.
        return data.get(WraithDartChargerBlockEntity.DATA_CABLES) & 0x3F;
    }

    /** Applies a button press to the charger; does nothing without level access. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // With the client's NULL access this returns false without applying anything. Only the
        // server applies the press.
        return access.evaluate((level, at) -> {
            BlockEntity blockEntity = level.getBlockEntity(at);
            return blockEntity instanceof WraithDartChargerBlockEntity charger && apply(charger, id);
        }, false);
    }

    private static boolean apply(WraithDartChargerBlockEntity charger, int id) {
        /* Percent per give button. */
        int step = 5;

        switch (id) {
            case ON, OFF -> charger.setOn(id == ON);
            case TAKES_IN, TAKES_NOTHING -> charger.setTakesIn(id == TAKES_IN);
            // Id 5 switches charging off. It has no named constant.
            case CHARGES, 5 -> charger.setCharging(id == CHARGES);
            default -> {
                /* Ids from GIVE on set the give percentage, one step each. */
                if (id < GIVE || id > GIVE + 100 / step) {
                    return false;
                }
                charger.setGive((id - GIVE) * step);
            }
        }

        return true;
    }

    /** No item slots, so nothing to move. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared. On a client the access is NULL, so this falls back to true.
        return access.evaluate((level, at) -> level.getBlockEntity(at) instanceof WraithDartChargerBlockEntity
                && player.distanceToSqr(at.getX() + 0.5D, at.getY() + 0.5D, at.getZ() + 0.5D) <= 64.0D, true);
    }
}
