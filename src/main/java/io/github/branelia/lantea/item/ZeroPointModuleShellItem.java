/*
 * Defines an item that holds no energy: its shared cell reports zero stored and zero capacity and
 * gives nothing on extraction, and its hover text is one grey translated line.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.energy.EnergyCell;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * An empty Zero-Point Module shell: it stores no energy and yields none.
 */
public class ZeroPointModuleShellItem extends Item {
    /** A cell that holds nothing and gives nothing. */
    public static final EnergyCell CELL = new EnergyCell() {
        @Override public long stored() { return 0; }
        @Override public long capacity() { return 0; }
        // Returns 0 for any request, simulated or not, so nothing can ever be drawn from this
        // cell.
        @Override public long extract(long max, boolean sim) { return 0; }
    };

    public ZeroPointModuleShellItem(Properties properties) {
        super(properties);
    }

    /**
     * Static, so the same grey line can be added to a tooltip without an item instance.
     */
    public static void describe(List<Component> tooltip) {
        tooltip.add(Component.translatable("item.lantea.zero_point_module_shell.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        describe(tooltip);
    }
}
