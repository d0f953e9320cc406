/*
 * Keeps a module's energy as a long in item data, with a missing value read as full. stored and
 * setStored clamp every value to 0..CAPACITY. cell() and the durability bar read the charge
 * through stored, and cell() writes through setStored. forgeEnergy wraps the same stack in
 * ModuleForgeEnergy.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.ModuleForgeEnergy;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** The zero-point module: a tier-7 energy store that starts full and is drawn down as it is used. */
public class ZeroPointModuleItem extends Item {

    /**
     * Two trillion, which needs a long.
     */
    public static final long CAPACITY = 2_000_000_000_000L;
    public static final int TIER = 7;
    /**
     * Works out to 2,097,152.
     */
    public static final long TRANSFER_LIMIT = 131_072L * 16L;

    /** GregTech voltage and amperage. */
    public static final long GT_VOLTAGE = 32L * 4096L;
    public static final long GT_AMPERAGE = 16L;

    private static final String KEY_ENERGY = "Energy";

    public ZeroPointModuleItem(Properties properties) {
        super(properties);
    }

    /** A module without a stored energy value counts as full. */
    public static long stored(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // With no tag or no key, the module counts as full, so a new module starts charged. Stored
        // values are clamped again on read.
        return tag == null || !tag.contains(KEY_ENERGY)
                ? CAPACITY
                : clamp(tag.getLong(KEY_ENERGY));
    }

    public static void setStored(ItemStack stack, long energy) {
        // The value is clamped before writing, so -5 is stored as 0. Writing CAPACITY still
        // creates the key, which reads the same as an absent one.
        ItemData.update(stack, tag -> tag.putLong(KEY_ENERGY, clamp(energy)));
    }

    private static long clamp(long energy) {
        return Math.max(0L, Math.min(energy, CAPACITY));
    }

    public static EnergyCell cell(ItemStack stack) {
        // Holds no count of its own: each call reads or writes the stack.
        return new EnergyCell() {
            @Override
            public long stored() {
                return ZeroPointModuleItem.stored(stack);
            }

            @Override
            public long capacity() {
                return CAPACITY;
            }

            @Override
            public long extract(long maxAmount, boolean simulate) {
                // A negative request draws 0, and a request is capped by the charge: 250 asked
                // from 100 draws 100 and leaves 0. Simulating reports the amount without writing
                // it.
                long drawn = Math.min(Math.max(0L, maxAmount), stored());
                if (!simulate && drawn > 0L) {
                    setStored(stack, stored() - drawn);
                }
                return drawn;
            }
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PowerTooltip.append(stack, cell(stack), tooltip);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar appears only once the module is below full.
        return stored(stack) < CAPACITY;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        long stored = stored(stack);
        // Width out of 13. Half charge gives round(6.5) = 7, and any positive charge shows at
        // least 1, so only an empty module shows 0.
        return stored <= 0L
                ? 0
                : Math.max(1, Math.round(13.0F * stored / (float) CAPACITY));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x00F2A93B;
    }

    public static net.neoforged.neoforge.energy.IEnergyStorage forgeEnergy(ItemStack stack) {
        // Returns a new wrapper on each call; it holds the stack rather than a copy of the charge.
        return new ModuleForgeEnergy(stack);
    }
}
