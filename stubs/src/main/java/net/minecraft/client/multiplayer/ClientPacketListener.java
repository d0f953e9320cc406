// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's end of its connection to the server: it keeps the client's level and player as the server tells it. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess;
    private ClientLevel level;
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    private final ClientAdvancements advancements;

    /** Listens on the client's end of the connection, for the player of the profile, with the server's registries. */
    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile profile, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = profile;
        this.registryAccess = registryAccess;
        this.advancements = new ClientAdvancements(minecraft);
        connection.setListener(this);
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The player's advancements, as the server sends them. */
    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    /** Sends a packet to the server. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Sends a command typed in the chat (without its slash), run on the server as the player. */
    public void sendCommand(String command) {
        send((Packet<ServerGamePacketListener>) server -> server.handleChatCommand(command));
    }

    @Override
    public void onDisconnect(Component reason) {
        if (minecraft.getConnection() == this) minecraft.disconnect();
    }

    private ClientLevel newLevel(ResourceKey<Level> dimension, DimensionType type) {
        return new ClientLevel(this, new ClientLevel.ClientLevelData(), dimension, registryAccess, type);
    }

    @Override
    public void handleLogin(int playerId, ResourceKey<Level> dimension, DimensionType type) {
        level = newLevel(dimension, type);
        LocalPlayer player = new LocalPlayer(minecraft, level, this, localGameProfile);
        player.setId(playerId);
        minecraft.joinLevel(this, level, player);
    }

    /** A new player takes the old one's place, in a new level when the dimension changed. */
    @Override
    public void handleRespawn(ResourceKey<Level> dimension, DimensionType type) {
        LocalPlayer old = minecraft.player;
        if (level == null || level.dimension() != dimension) {
            level = newLevel(dimension, type);
            minecraft.setLevel(level);
        } else if (old != null) {
            level.removeEntity(old.getId());
        }
        LocalPlayer player = new LocalPlayer(minecraft, level, this, localGameProfile);
        if (old != null) {
            player.setId(old.getId());
            player.input = old.input;
        }
        minecraft.player = player;
        level.addEntity(player);
        minecraft.setScreen(null);
        if (old != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
    }

    /**
     * The server put the player here: it stands there, off what it rode (the server places only a player who rides
     * nothing, and says so of the vehicle later), confirms the teleport, and says where it is.
     */
    @Override
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot, int id) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        if (player.isPassenger()) player.removeVehicle();
        player.moveTo(x, y, z, yRot, xRot);
        send((Packet<ServerGamePacketListener>) server -> server.handleAcceptTeleportPacket(id));
        player.sendPosition();
    }

    @Override
    public void handleLevelChunkWithLight(ChunkPos pos, LevelChunkSection[] sections, Map<BlockPos, CompoundTag> blockEntities) {
        if (level != null) level.replaceChunk(pos, sections, blockEntities);
    }

    @Override
    public void handleForgetLevelChunk(ChunkPos pos) {
        if (level != null) level.forgetChunk(pos);
    }

    @Override
    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        if (level != null) level.setBlock(pos, state, 19);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        if (level == null) return;
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType()) blockEntity.onDataPacket(connection, packet, registryAccess);
    }

    /** The weather the server tells: rain starting or stopping, and the level of rain and of thunder. */
    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        if (level == null) return;
        ClientboundGameEventPacket.Type event = packet.getEvent();
        if (event == ClientboundGameEventPacket.START_RAINING) level.getLevelData().setRaining(true);
        else if (event == ClientboundGameEventPacket.STOP_RAINING) level.getLevelData().setRaining(false);
        else if (event == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE) level.setRainLevel(packet.getParam());
        else if (event == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) level.setThunderLevel(packet.getParam());
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        if (level != null) level.setTimeFromServer(packet.getGameTime(), packet.getDayTime());
    }

    /** Players coming onto the server go on the client's player list, with their profile. */
    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        if (!packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) return;
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries())
            playerInfoMap.putIfAbsent(entry.profileId(), new PlayerInfo(new GameProfile(entry.profileId(), entry.name())));
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        for (UUID id : packet.profileIds()) playerInfoMap.remove(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    /**
     * An entity comes into sight: made from its type (another player as a remote player, with his profile from the
     * player list), it takes what the packet says and joins the level.
     */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (level == null) return;
        Entity entity;
        if (packet.getType() == EntityType.PLAYER) {
            PlayerInfo info = getPlayerInfo(packet.getUUID());
            if (info == null) return;
            entity = new RemotePlayer(level, info.getProfile());
        } else {
            entity = packet.getType().create(level);
        }
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    /** A move the server made; the client that moves the entity itself keeps its own. */
    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level == null ? null : level.getEntity(packet.getId());
        if (entity == null) return;
        entity.syncPacketPositionCodec(packet.getX(), packet.getY(), packet.getZ());
        if (!entity.isControlledByLocalInstance()) {
            entity.lerpTo(packet.getX(), packet.getY(), packet.getZ(), packet.getyRot(), packet.getxRot(), 3);
            entity.setOnGround(packet.isOnGround());
        }
    }

    /** The client's own player died: the death screen shows, with the message of his death. */
    @Override
    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
        if (level != null && minecraft.player != null && packet.playerId() == minecraft.player.getId())
            minecraft.setScreen(new DeathScreen(packet.message(), level.getLevelData().isHardcore()));
    }

    /** A sound the server played near the player: his level plays it at its place. */
    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        if (level != null) level.playSeededSound(minecraft.player, packet.getX(), packet.getY(), packet.getZ(), packet.getSound(),
                packet.getSource(), packet.getVolume(), packet.getPitch(), packet.getSeed());
    }

    /** The server started a cooldown of the item for the player, or ended it (a duration of 0). */
    @Override
    public void handleItemCooldown(ClientboundCooldownPacket packet) {
        if (minecraft.player == null) return;
        if (packet.duration() == 0) minecraft.player.getCooldowns().removeCooldown(packet.item());
        else minecraft.player.getCooldowns().addCooldown(packet.item(), packet.duration());
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = level == null ? null : level.getEntity(packet.getId());
        if (entity != null) entity.lerpMotion(packet.getMovement().x, packet.getMovement().y, packet.getMovement().z);
    }

    /** The server moved the vehicle this client drives: it goes there, and the client says where it now is. */
    @Override
    public void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        Entity vehicle = player.getRootVehicle();
        if (vehicle != player && vehicle.isControlledByLocalInstance()) {
            vehicle.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
            send(new ServerboundMoveVehiclePacket(vehicle));
        }
    }

    @Override
    public void handleSetEntityData(int id, List<SynchedEntityData.DataValue<?>> values) {
        Entity entity = level == null ? null : level.getEntity(id);
        if (entity != null) entity.getEntityData().assignValues(values);
    }

    /** The vehicle's riders, as the server has them: those riding it get off, and those named get on. */
    @Override
    public void handleSetEntityPassengersPacket(int vehicleId, int[] passengers) {
        Entity vehicle = level == null ? null : level.getEntity(vehicleId);
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (int id : passengers) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true);
        }
    }

    @Override
    public void handleRemoveEntities(int[] ids) {
        if (level == null) return;
        for (int id : ids) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
    }

    @Override
    public void handleSystemChat(Component message, boolean overlay) {
        if (overlay) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.receiveChat(message, null);
    }

    @Override
    public void handleContainerClose(int containerId) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    /** A slot the server changed, in the player's inventory menu or in the menu open on the client with that window id. */
    @Override
    public void handleContainerSetSlot(int containerId, int stateId, int slot, ItemStack stack) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        if (containerId == 0) player.inventoryMenu.setItem(slot, stateId, stack);
        else if (containerId == player.containerMenu.containerId) player.containerMenu.setItem(slot, stateId, stack);
    }

    @Override
    public void handleContainerSetData(int containerId, int index, int value) {
        LocalPlayer player = minecraft.player;
        if (player != null && containerId == player.containerMenu.containerId) player.containerMenu.setData(index, value);
    }

    /** The menu the server opened: the type builds the client's menu from the extra data, and the mod's screen for it opens. */
    @Override
    public void handleOpenScreen(int containerId, MenuType<?> type, Component title, @Nullable byte[] extraData) {
        if (minecraft.player == null) return;
        RegistryFriendlyByteBuf buf = extraData == null ? null : new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), registryAccess);
        MenuScreens.create(type, minecraft, containerId, title, buf);
    }

    /** The offers go into the trading menu open on the client, when it is the one they were sent for. */
    @Override
    public void handleMerchantOffers(int containerId, MerchantOffers offers) {
        if (minecraft.player != null && minecraft.player.containerMenu.containerId == containerId
                && minecraft.player.containerMenu instanceof MerchantMenu menu) menu.setOffers(offers);
    }

    /** The new player's hand holds the slot the server has selected. */
    @Override
    public void handleSetCarriedItem(int slot) {
        if (minecraft.player != null && Inventory.isHotbarSlot(slot)) minecraft.player.getInventory().selected = slot;
    }

    /** The player's advancements and his progress on them, as the server sends them. */
    @Override
    public void handleUpdateAdvancementsPacket(ClientboundUpdateAdvancementsPacket packet) {
        advancements.update(packet);
    }
}
