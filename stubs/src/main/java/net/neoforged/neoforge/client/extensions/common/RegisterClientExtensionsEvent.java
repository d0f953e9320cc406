// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public RegisterClientExtensionsEvent() {
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            if (IClientBlockExtensions.EXTENSIONS.putIfAbsent(block, extensions) != null)
                throw new IllegalStateException("Duplicate client extensions for block " + block);
        }
    }

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike like : items) {
            Item item = like.asItem();
            if (IClientItemExtensions.EXTENSIONS.putIfAbsent(item, extensions) != null)
                throw new IllegalStateException("Duplicate client extensions for item " + item);
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) {
            if (IClientFluidTypeExtensions.EXTENSIONS.putIfAbsent(type, extensions) != null)
                throw new IllegalStateException("Duplicate client extensions for fluid type " + type);
        }
    }

    public boolean isBlockRegistered(Block block) {
        return IClientBlockExtensions.EXTENSIONS.containsKey(block);
    }

    public boolean isItemRegistered(Item item) {
        return IClientItemExtensions.EXTENSIONS.containsKey(item);
    }
}
