// Part of the stand-in for the game.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Data and behaviour kept at one position with a block; it saves to and loads from a CompoundTag. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;
    @Nullable
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    @Nullable
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    /** Reads this block entity's own data; the base keeps the loader's persistent data. */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
    }

    /** Writes this block entity's own data; the base writes the loader's persistent data. */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
    }

    /**
     * The game also reads the item components saved with the block entity here; this stub calls
     * only loadAdditional, so components are not restored.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /**
     * The game adds the block entity's components to this tag; here only saveAdditional writes, so
     * components are lost on a save and reload.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        addEntityType(tag, type);
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public static void addEntityType(CompoundTag tag, BlockEntityType<?> type) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) throw new IllegalStateException("Unregistered block entity type " + type);
        tag.putString("id", id.toString());
    }

    /** Makes the block entity a tag describes, or null when the tag names no known type. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        // The game logs and skips a block entity whose creation or loading throws; here such an
        // exception is not caught.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null) return null;
        BlockEntity blockEntity = type.create(pos, state);
        if (blockEntity != null) blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }

    /** Marks the block entity's chunk as needing a save. */
    public void setChanged() {
        if (level != null) setChanged(level, worldPosition, blockState);
    }

    /**
     * The game tells the level the block entity changed and, for a block that is not air, updates
     * neighbours that read its comparator output; here only the chunk is marked unsaved.
     */
    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        if (level.isLoaded(pos)) level.getChunkAt(pos).setUnsaved(true);
    }

    /** The packet the client would receive on a block update; none by default. */
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    /** The tag the client would receive when the chunk is sent; empty by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (!tag.isEmpty()) loadWithComponents(tag, registries);
    }

    public boolean isRemoved() { return remove; }

    public void setRemoved() {
        remove = true;
        invalidateCapabilities();
    }

    public void clearRemoved() { remove = false; }

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    public boolean triggerEvent(int id, int param) { return false; }

    public void invalidateCapabilities() {
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    public ModelData getModelData() { return ModelData.EMPTY; }

    public void requestModelDataUpdate() {
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public DataComponentMap components() { return components; }

    public void setComponents(DataComponentMap components) { this.components = components; }

    /** Takes the item's components when the block is placed from it. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> T get(net.minecraft.core.component.DataComponentType<T> type) { return stack.get(type); }

            @Override
            public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback) {
                return stack.getOrDefault(type, fallback);
            }
        });
        // The game keeps only the components the block entity did not read through
        // applyImplicitComponents; here every component of the stack is kept.
        components = stack.getComponents();
    }

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    /** Puts this block entity's data into the components of the item it drops as. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected interface DataComponentInput {
        @Nullable
        <T> T get(net.minecraft.core.component.DataComponentType<T> type);

        <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback);
    }
}
