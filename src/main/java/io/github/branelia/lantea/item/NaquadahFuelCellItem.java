/*
 * A Naquadah fuel cell item whose fuel level lives in the stack's data under one key and is always
 * read and written through a clamp to the range 0 to CAPACITY. The tooltip and the durability bar
 * both read the level through stored(), so a cell with no recorded fuel counts as full everywhere
 * and shows no bar.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Carries up to {@link #CAPACITY} of fuel, shown in its tooltip and on its durability bar
 */
public class NaquadahFuelCellItem extends Item {
    public static final long CAPACITY = 50_000_000L;

    private static final String KEY_FUEL = "Fuel";

    public NaquadahFuelCellItem(Properties properties) {
        super(properties);
    }

    /** What the cell carries; a cell with no recorded fuel reads as full */
    public static long stored(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // A recorded value outside the range reads clamped, so a negative figure reads as 0 and
        // one above CAPACITY reads as CAPACITY.
        return tag == null || !tag.contains(KEY_FUEL) ? CAPACITY : clamp(tag.getLong(KEY_FUEL));
    }

    /** Stores the fuel, kept within the capacity */
    public static void setStored(ItemStack stack, long fuel) {
        ItemData.update(stack, tag -> tag.putLong(KEY_FUEL, clamp(fuel)));
    }

    private static long clamp(long fuel) {
        return Math.max(0, Math.min(fuel, CAPACITY));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("lantea.fuel_cell.fuel",
                PowerTooltip.figure(stored(stack)), PowerTooltip.energy(CAPACITY))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("lantea.fuel_cell.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is hidden only at full, which includes a cell with no recorded fuel.
        return stored(stack) < CAPACITY;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        long left = stored(stack);
        // The bar is 13 units wide: 25,000,000 gives 13 × 0.5 = 6.5, which rounds to 7; a tiny
        // remainder such as 1,000 rounds to 0 and is raised to 1, so only an empty cell shows a
        // bare bar.
        return left <= 0 ? 0 : Math.max(1, Math.round(13f * left / CAPACITY));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x9A90B8;
    }
}
