package io.github.branelia.lantea.client;

import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.ZeroPointModuleItem;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds the power lines to tooltips of items that count as zero-point modules but are not
 * this mod's own module item.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class PowerTooltipEvents {
    private PowerTooltipEvents() {
    }

    @SubscribeEvent
    public static void onItemTooltip(final ItemTooltipEvent event) {
        // The mod's own module item is skipped, as is anything that does not count as a module.
        if (event.getItemStack().getItem() instanceof ZeroPointModuleItem
                || !PowerSources.isZeroPointModule(event.getItemStack())) {
            return;
        }
        // Nothing is added when the stack yields no cell.
        PowerSources.cell(event.getItemStack())
                .ifPresent(cell -> PowerTooltip.append(event.getItemStack(), cell, event.getToolTip()));
    }
}
