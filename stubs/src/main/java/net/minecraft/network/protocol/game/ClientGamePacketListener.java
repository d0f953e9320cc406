// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The client's handling of game packets; each does nothing unless a client overrides it. The packets the mod
 * names are types; the rest come as the handler's arguments, sent as they are made.
 */
public interface ClientGamePacketListener extends PacketListener {
    @Override default PacketFlow flow() { return PacketFlow.CLIENTBOUND; }

    default void handleAddEntity(ClientboundAddEntityPacket packet) {}
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {}
    default void handleGameEvent(ClientboundGameEventPacket packet) {}
    default void handleItemCooldown(ClientboundCooldownPacket packet) {}
    default void handleLightUpdatePacket(ClientboundLightUpdatePacket packet) {}
    default void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {}
    default void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {}
    default void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {}
    default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {}
    default void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {}
    default void handleSetTime(ClientboundSetTimePacket packet) {}
    default void handleSoundEvent(ClientboundSoundPacket packet) {}
    default void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {}
    default void handleUpdateAdvancementsPacket(ClientboundUpdateAdvancementsPacket packet) {}

    /** The log-in: the player's entity id and the level it is in. */
    default void handleLogin(int playerId, ResourceKey<Level> dimension, DimensionType type) {}
    /** A respawn or a change of dimension: a new player, in the level named. */
    default void handleRespawn(ResourceKey<Level> dimension, DimensionType type) {}
    /** The server put the player here, in the teleport of this id, which the client confirms. */
    default void handleMovePlayer(double x, double y, double z, float yRot, float xRot, int id) {}
    default void handleLevelChunkWithLight(ChunkPos pos, LevelChunkSection[] sections, Map<BlockPos, CompoundTag> blockEntities) {}
    default void handleForgetLevelChunk(ChunkPos pos) {}
    default void handleBlockUpdate(BlockPos pos, BlockState state) {}
    default void handleSetEntityData(int id, List<SynchedEntityData.DataValue<?>> values) {}
    default void handleSetEntityPassengersPacket(int vehicle, int[] passengers) {}
    default void handleRemoveEntities(int[] ids) {}
    default void handleSystemChat(Component message, boolean overlay) {}
    /** A menu opened on the server: its window id, type, title and the extra data written for its client side. */
    default void handleOpenScreen(int containerId, MenuType<?> type, Component title, byte[] extraData) {}
    default void handleContainerClose(int containerId) {}
    /** A slot of a menu changed on the server: the menu's window id (0 the player's inventory), its state, the slot and its stack. */
    default void handleContainerSetSlot(int containerId, int stateId, int slot, ItemStack stack) {}
    /** A synced value of a menu changed on the server. */
    default void handleContainerSetData(int containerId, int index, int value) {}
    /** The offers of the trading menu of that id. */
    default void handleMerchantOffers(int containerId, MerchantOffers offers) {}
    /** The hotbar slot the player's hand holds, as the server has it. */
    default void handleSetCarriedItem(int slot) {}
}
