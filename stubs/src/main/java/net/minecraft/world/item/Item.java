// Part of the stand-in for the game.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    public static class Properties {
    }
    public static class TooltipContext {
    }
    public Item() {}

    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return 64; }
    public int getEntityLifespan(ItemStack stack, net.minecraft.world.level.Level level) { return 6000; }
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return false; }
}
