/*
 * Adds a tooltip line with the drone count that is kept in the stack's block entity data, and adds
 * it only when a Drones value is present.
 */
package io.github.branelia.lantea.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

/**
 * Control chair block item. Shows the drone count stored in the block entity data in the tooltip.
 */
public class ControlChairItem extends BlockItem {

    public ControlChairItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A stack with no block entity data falls back to an empty CustomData. copyTag gives a
        // detached tag, so reading it leaves the stack untouched.
        CompoundTag chair = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
        if (chair.contains("Drones")) {
            tooltip.add(Component.translatable("lantea.control_chair.stored_drones", chair.getInt("Drones"))
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
