// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** Fluid helpers. */
public class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid handler of the stack (its fluid-handler item capability), if it has one. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(itemStack, null));
    }
}
