// Part of the stand-in for the game.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;

    public ItemStack(net.minecraft.world.level.ItemLike item) { this(item, 1); }

    public ItemStack(net.minecraft.world.level.ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || count <= 0; }
    public Item getItem() { return isEmpty() ? null : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return item == null ? 1 : item.getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public boolean isDamaged() { return false; }
    public boolean is(Item item) { return getItem() == item; }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n); }
    public ItemStack copyAndClear() { ItemStack copy = copy(); setCount(0); return copy; }
    public ItemStack split(int n) { int taken = Math.min(n, getCount()); ItemStack part = copyWithCount(taken); shrink(taken); return part; }
    public int getEntityLifespan(net.minecraft.world.level.Level level) { return isEmpty() ? 6000 : item.getEntityLifespan(this, level); }
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return isEmpty() ? 1.0F : item.getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return !isEmpty() && item.isCorrectToolForDrops(this, state); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) { return save(registries, new net.minecraft.nbt.CompoundTag()); }

    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag into) {
        net.minecraft.nbt.CompoundTag tag = (net.minecraft.nbt.CompoundTag) into;
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        return tag;
    }

    public static java.util.Optional<ItemStack> parse(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.Tag tag) {
        net.minecraft.nbt.CompoundTag compound = (net.minecraft.nbt.CompoundTag) tag;
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.ResourceLocation.tryParse(compound.getString("id")))
                .map(item -> new ItemStack(item, compound.getInt("count")));
    }
}
