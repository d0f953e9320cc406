/*
 * Adds one gray tooltip line showing the vial's fill out of a capacity of one: 1 of 1 when full, 0
 * of 1 when empty.
 */
package io.github.branelia.lantea.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** The naquadah vial, empty or full: the tooltip shows its fill out of a capacity of one. */
public class NaquadahVialItem extends Item {

    /**
     * Fixed per item: the full and empty vials are separate registered items.
     */
    private final boolean full;

    public NaquadahVialItem(Properties properties, boolean full) {
        super(properties);
        this.full = full;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The capacity is always 1, so the two keys get (1, 1) or (0, 1).
        int capacity = 1;
        tooltip.add((this.full
                ? Component.translatable("lantea.vial.full", capacity, capacity)
                : Component.translatable("lantea.vial.empty", 0, capacity))
                .withStyle(ChatFormatting.GRAY));
    }
}
