// Part of the stand-in for the game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.event.EventHooks;

/** A player on the server, with its game mode, advancements and (when connected) its packet listener. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    @Nullable
    public ServerGamePacketListenerImpl connection;
    private boolean isChangingDimension;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    public boolean isChangingDimension() { return isChangingDimension; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    public boolean setGameMode(GameType gameMode) { return this.gameMode.changeGameModeForPlayer(gameMode); }

    /** Moves the player, into another level first when the target is not its own. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = serverLevel();
        if (level != from) {
            isChangingDimension = true;
            from.removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
            setServerLevel(level);
            level.addDuringTeleport(this);
            isChangingDimension = false;
            moveTo(x, y, z, yaw, pitch);
            if (connection != null) connection.sendLevel(false);
            EventHooks.firePlayerChangedDimensionEvent(this, from.dimension(), level.dimension());
            return;
        }
        if (connection != null) connection.teleport(x, y, z, yaw, pitch);
        else moveTo(x, y, z, yaw, pitch);
    }

    public void setServerLevel(ServerLevel level) { setLevel(level); }

    /**
     * Takes over from the player it replaces: its game mode and persisted data; its inventory and experience too when
     * everything is kept, the keep-inventory rule holds, or it was a spectator. Then the loader's clone event.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        if (keepEverything || that.isSpectator() || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            experienceProgress = that.experienceProgress;
            totalExperience = that.totalExperience;
        }
        if (that.getPersistentData().contains(PERSISTED_NBT_TAG)) getPersistentData().put(PERSISTED_NBT_TAG, that.getPersistentData().get(PERSISTED_NBT_TAG));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** A player moves itself to the new level rather than being copied into it. */
    @Nullable
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) return null;
        if (isPassenger()) stopRiding();
        teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** Opens the provider's menu as the player's container menu, and its screen on the player's client. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return open(provider, null); }

    /** Opens the menu; the extra data goes with it, for the client's copy of the menu. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return open(provider, extraData); }

    public OptionalInt openMenu(@Nullable MenuProvider provider, net.minecraft.core.BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }

    private OptionalInt open(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        byte[] extra = null;
        if (extraData != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
            try {
                extraData.accept(buf);
                extra = new byte[buf.readableBytes()];
                buf.readBytes(extra);
            } finally {
                buf.release();
            }
        }
        containerMenu = menu;
        if (connection != null) {
            int id = containerCounter;
            byte[] sent = extra;
            connection.sendToClient(client -> client.handleOpenScreen(id, menu.getType(), provider.getDisplayName(), sent));
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void sendSystemMessage(Component message) {
        super.sendSystemMessage(message);
        if (connection != null) connection.sendToClient(client -> client.handleSystemChat(message, false));
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        super.displayClientMessage(message, overlay);
        if (connection != null) connection.sendToClient(client -> client.handleSystemChat(message, overlay));
    }

    /** Closes the open menu, and its screen on the player's client. */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        if (connection != null) connection.sendToClient(client -> client.handleContainerClose(id));
        doCloseContainer();
    }

    @Override
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
