// Part of the stand-in for the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A decorated pot holding one stack. */
public class DecoratedPotBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public DecoratedPotBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DECORATED_POT, pos, state);
    }

    public ItemStack getTheItem() { return item; }

    public void setTheItem(ItemStack stack) { this.item = stack; }

    public ItemStack splitTheItem(int amount) {
        ItemStack part = item.split(amount);
        if (item.isEmpty()) item = ItemStack.EMPTY;
        return part;
    }

    /**
     * Unlike the game's pot, only the one stack is saved, without sherd decorations or a loot
     * table.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!item.isEmpty()) tag.put("item", item.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        item = tag.contains("item", 10) ? ItemStack.parse(registries, tag.getCompound("item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }
}
