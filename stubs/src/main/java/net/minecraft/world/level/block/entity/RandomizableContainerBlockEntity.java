// Part of the stand-in for the game.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A block entity with a row of stacks that may first be filled from a loot table when it is first read, or opened by
 * a player, for him.
 */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final String LOOT_TABLE_TAG = "LootTable";
    public static final String LOOT_TABLE_SEED_TAG = "LootTableSeed";

    @Nullable
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    /** The name its menu shows. */
    protected abstract Component getDefaultName();

    /** Its menu over its stacks, for the player's inventory. */
    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    /**
     * Unlike the game's container, no custom name is stored, so the menu always shows the default
     * name.
     */
    @Override
    public Component getDisplayName() { return getDefaultName(); }

    /** A player opens it: the loot table is rolled for him first (he is the loot's entity), then its menu is made. */
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The game first checks the container's lock against the player and returns no menu when
        // that fails; no lock exists here.
        unpackLootTable(inventory.player);
        return createMenu(containerId, inventory);
    }

    @Nullable
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public long getLootTableSeed() { return lootTableSeed; }

    /** Fills the container from its loot table, once, the first time it is read on the server. */
    public void unpackLootTable(@Nullable Player player) {
        if (lootTable == null || !(level instanceof ServerLevel serverLevel)) return;
        LootTable table = LootTable.lookup(lootTable);
        lootTable = null;
        LootParams.Builder params = new LootParams.Builder(serverLevel).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition));
        // The game also adds the player's luck to the roll and fires the loot advancement trigger
        // for a server player; neither happens here.
        if (player != null) params.withParameter(LootContextParams.THIS_ENTITY, player);
        table.fill(this, params.create(), lootTableSeed);
        setChanged();
    }

    protected boolean tryLoadLootTable(CompoundTag tag) {
        if (!tag.contains(LOOT_TABLE_TAG, 8)) return false;
        lootTable = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString(LOOT_TABLE_TAG)));
        lootTableSeed = tag.getLong(LOOT_TABLE_SEED_TAG);
        return true;
    }

    protected boolean trySaveLootTable(CompoundTag tag) {
        if (lootTable == null) return false;
        tag.putString(LOOT_TABLE_TAG, lootTable.location().toString());
        if (lootTableSeed != 0L) tag.putLong(LOOT_TABLE_SEED_TAG, lootTableSeed);
        return true;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        setItems(NonNullList.withSize(getContainerSize(), ItemStack.EMPTY));
        if (!tryLoadLootTable(tag)) ContainerHelper.loadAllItems(tag, getItems(), registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!trySaveLootTable(tag)) ContainerHelper.saveAllItems(tag, getItems(), registries);
    }

    @Override
    public boolean isEmpty() {
        unpackLootTable(null);
        for (ItemStack stack : getItems()) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        unpackLootTable(null);
        return getItems().get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        unpackLootTable(null);
        ItemStack stack = ContainerHelper.removeItem(getItems(), slot, amount);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        unpackLootTable(null);
        return ContainerHelper.takeItem(getItems(), slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        unpackLootTable(null);
        getItems().set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }

    @Override
    public void clearContent() { getItems().clear(); }
}
