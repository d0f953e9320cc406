// Part of the stand-in for the game.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.util.Set;
import javax.annotation.Nullable;
import org.slf4j.Logger;

/** The server's end of a player's connection. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    public ServerPlayer player;
    protected final Connection connection;
    protected final MinecraftServer server;
    private boolean clientIsFloating, clientVehicleIsFloating;
    private int aboveGroundTickCount, aboveGroundVehicleTickCount;
    /** Where the client last had the player, by its own move or by the server's word. */
    private double lastGoodX, lastGoodY, lastGoodZ;
    private float lastGoodYRot, lastGoodXRot;
    /** Where the server put the player, until its client confirms the teleport of that id; null when none is awaited. */
    @Nullable private Vec3 awaitingPositionFromClient;
    private int awaitingTeleport;

    /** Attaches itself to the player as the player's connection. */
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
        player.connection = this;
        resetPosition();
    }

    /** Sends to the client's listener, when a client is at the other end of the connection. */
    public void sendToClient(Packet<ClientGamePacketListener> packet) {
        if (connection.isLinked()) connection.send(packet);
    }


    /** Puts the player on its client where the server has it. */
    private void sendPosition() {
        teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    private void resetPosition() {
        lastGoodX = player.getX();
        lastGoodY = player.getY();
        lastGoodZ = player.getZ();
        lastGoodYRot = player.getYRot();
        lastGoodXRot = player.getXRot();
    }

    /**
     * Tells the client which level its player is now in, at the log-in or after a respawn or a change of dimension: the
     * level, its time, its rain when it rains, the player's place, his inventory and his selected hotbar slot.
     */
    public void sendLevel(boolean login) {
        ServerLevel level = player.serverLevel();
        int id = player.getId();
        sendToClient(login ? client -> client.handleLogin(id, level.dimension(), level.dimensionType())
                : client -> client.handleRespawn(level.dimension(), level.dimensionType()));
        sendToClient(new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime(),
                level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)));
        if (level.isRaining()) {
            sendToClient(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0.0F));
            sendToClient(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, level.getRainLevel(1.0F)));
            sendToClient(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, level.getThunderLevel(1.0F)));
        }
        sendPosition();
        resetPosition();
        player.initInventoryMenu();
        int selected = player.getInventory().selected;
        sendToClient(client -> client.handleSetCarriedItem(selected));
    }

    public Connection getConnection() { return connection; }

    /**
     * Once a tick: a player, or the vehicle he drives, that his client keeps floating with nothing around for over four
     * seconds is kicked for flying; a player the server moved (not riding, which its vehicle decides) is put there on his
     * client too.
     */
    public void tick() {
        clientIsFloating &= !player.isSleeping() && !player.isPassenger() && !player.isDeadOrDying();
        aboveGroundTickCount = clientIsFloating ? aboveGroundTickCount + 1 : 0;
        clientVehicleIsFloating &= player.getRootVehicle() != player && player.getRootVehicle().getControllingPassenger() == player;
        aboveGroundVehicleTickCount = clientVehicleIsFloating ? aboveGroundVehicleTickCount + 1 : 0;
        if (aboveGroundTickCount > 80 || aboveGroundVehicleTickCount > 80) {
            disconnect(Component.translatable("multiplayer.disconnect.flying"));
            return;
        }
        if (!connection.isLinked()) return;
        if (!player.isPassenger() && (player.getX() != lastGoodX || player.getY() != lastGoodY || player.getZ() != lastGoodZ
                || player.getYRot() != lastGoodYRot || player.getXRot() != lastGoodXRot)) {
            sendPosition();
        }
        resetPosition();
    }
    public int latency() { return 0; }

    public void send(Packet<?> packet) { connection.send(packet); }
    public void send(CustomPacketPayload payload) { PacketDistributor.sendToPlayer(player, payload); }

    public boolean hasChannel(ResourceLocation id) { return connection.isConnected() && NetworkRegistry.hasClientbound(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
    public boolean hasChannel(CustomPacketPayload payload) { return hasChannel(payload.type().id()); }

    public void disconnect(Component reason) { connection.disconnect(reason); }

    public void teleport(double x, double y, double z, float yaw, float pitch) { teleport(x, y, z, yaw, pitch, Set.of()); }

    /**
     * Moves the player to the place and angles given (those named relative are only sent to the client as a change of its
     * own, which comes to the same here) and sends them to its client at once; the client's own moves are ignored until it
     * confirms the teleport.
     */
    public void teleport(double x, double y, double z, float yaw, float pitch, Set<RelativeMovement> relative) {
        player.absMoveTo(x, y, z, yaw, pitch);
        resetPosition();
        if (!connection.isLinked()) return;
        awaitingPositionFromClient = player.position();
        int id = ++awaitingTeleport;
        float yRot = player.getYRot(), xRot = player.getXRot();
        sendToClient(client -> client.handleMovePlayer(x, y, z, yRot, xRot, id));
    }

    /** The client has the player where the server put it: its moves count again. */
    @Override public void handleAcceptTeleportPacket(int id) {
        if (awaitingPositionFromClient == null || id != awaitingTeleport) return;
        player.absMoveTo(awaitingPositionFromClient.x, awaitingPositionFromClient.y, awaitingPositionFromClient.z, player.getYRot(), player.getXRot());
        awaitingPositionFromClient = null;
        resetPosition();
    }

    /** The sneak key's state: the player crouches while it is down, and a riding player gets off. */
    @Override public void handlePlayerCommand(boolean shiftKeyDown) { player.setShiftKeyDown(shiftKeyDown); }

    /** The player's own move; outside a change of dimension, a move into blocks is undone. */
    @Override public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // A client that has not yet taken the place the server put it at still moves from the old one.
        if (awaitingPositionFromClient != null) return;
        double x0 = player.getX(), y0 = player.getY(), z0 = player.getZ();
        float yRot0 = player.getYRot(), xRot0 = player.getXRot();
        boolean wasClear = player.serverLevel().noCollision(player, player.getBoundingBox().deflate(1.0E-5));
        player.absMoveTo(packet.getX(x0), packet.getY(y0), packet.getZ(z0), packet.getYRot(yRot0), packet.getXRot(xRot0));
        player.setOnGround(packet.isOnGround());
        // The client has the player where it said; a move undone here is sent back on the next tick.
        resetPosition();
        if (!player.isChangingDimension() && wasClear && !player.serverLevel().noCollision(player, player.getBoundingBox().deflate(1.0E-5)))
            player.absMoveTo(x0, y0, z0, yRot0, xRot0);
        clientIsFloating = player.getY() - y0 >= -0.03125 && !player.isSpectator() && !server.isFlightAllowed() && !player.getAbilities().mayfly
                && !player.isFallFlying() && noBlocksAround(player);
    }

    /** A pilot's move of the vehicle it controls; a move that takes a clear vehicle into blocks is undone. */
    @Override public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        ServerLevel level = player.serverLevel();
        double x0 = vehicle.getX(), y0 = vehicle.getY(), z0 = vehicle.getZ();
        float yRot0 = vehicle.getYRot(), xRot0 = vehicle.getXRot();
        boolean wasClear = level.noCollision(vehicle, vehicle.getBoundingBox().deflate(0.0625));
        vehicle.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        if (wasClear && !level.noCollision(vehicle, vehicle.getBoundingBox().deflate(0.0625))) {
            vehicle.absMoveTo(x0, y0, z0, yRot0, xRot0);
            send(new ClientboundMoveVehiclePacket(vehicle));
        }
        clientVehicleIsFloating = vehicle.getY() - y0 >= -0.03125 && !server.isFlightAllowed() && !vehicle.isNoGravity() && noBlocksAround(vehicle);
    }

    /** Whether the entity has nothing but air just around and below it. */
    private boolean noBlocksAround(Entity entity) {
        AABB box = entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0);
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++)
                    if (!entity.level().getBlockState(new BlockPos(x, y, z)).isAir()) return false;
        return true;
    }

    /** The hotbar slot the player selected on his client becomes the one his hand holds. */
    @Override public void handleSetCarriedItem(int slot) {
        if (Inventory.isHotbarSlot(slot)) player.getInventory().selected = slot;
    }

    @Override public void handleContainerClose(int containerId) {
        if (player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    /** The typed name goes to the player's open anvil menu. */
    @Override public void handleRenameItem(String name) {
        if (player.containerMenu instanceof AnvilMenu menu && menu.stillValid(player)) menu.setItemName(name);
    }

    /** The chosen offer goes to the player's open trading menu, which fills its payment slots for it. */
    @Override public void handleSelectTrade(int item) {
        if (player.containerMenu instanceof MerchantMenu menu && menu.stillValid(player)) {
            menu.setSelectionHint(item);
            menu.tryMoveItems(item);
        }
    }

    /** The server's half of the player's right click on a block. */
    @Override public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(hand), hand, hit);
    }

    /** The server's half of the player's right click with the item in the hand. */
    @Override public void handleUseItem(InteractionHand hand) {
        player.gameMode.useItem(player, player.serverLevel(), player.getItemInHand(hand), hand);
    }

    /** The server's half of the player's right click on an entity: the loader's event at the point, or the player's use of it. */
    @Override public void handleInteract(int entityId, InteractionHand hand, @Nullable Vec3 at) {
        Entity target = player.serverLevel().getEntity(entityId);
        if (target == null) return;
        if (at != null) CommonHooks.onInteractEntityAt(player, target, at, hand);
        else player.interactOn(target, hand);
    }

    /** The server's half of the player's left click on an entity: his attack. */
    @Override public void handleAttack(int entityId) {
        Entity target = player.serverLevel().getEntity(entityId);
        if (target != null && target != player) player.attack(target);
    }

    /** The server's half of the player's left click on a block. */
    @Override public void handlePlayerAction(BlockPos pos, PlayerInteractEvent.LeftClickBlock.Action action, Direction face) {
        player.gameMode.handleBlockBreakAction(pos, action, face);
    }

    /** The client's request to respawn: a dead player comes back, through the player list's respawn. */
    @Override public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying())
            server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
    }

    /** A command the player typed, run as the player. */
    @Override public void handleChatCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** The player leaves the server with its connection. */
    @Override public void onDisconnect(Component reason) {
        if (server.getPlayerList().getPlayer(player.getUUID()) != player) return;
        LOGGER.info("{} lost connection: {}", player.getGameProfile().getName(), reason.getString());
        server.getPlayerList().remove(player);
    }
}
