// Part of the stand-in for the game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Unit;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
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

    /** Cooldowns that its client is told of. */
    @Override
    protected ItemCooldowns createItemCooldowns() { return new ServerItemCooldowns(this); }

    @Override
    public MinecraftServer getServer() { return server; }

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    /** Ticks as a player does, then sends his client what changed in his advancements. */
    @Override
    public void tick() {
        super.tick();
        getAdvancements().flushDirty(this);
    }

    public boolean isChangingDimension() { return isChangingDimension; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    public boolean setGameMode(GameType gameMode) { return this.gameMode.changeGameModeForPlayer(gameMode); }

    /**
     * Moves the player off what it rides, into another level first when the target is not its own; within its level the
     * connection's teleport puts it there on its client at once.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        stopRiding();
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

    /** Within its level, keeping its angles; put there on its client at once. */
    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection != null) connection.teleport(x, y, z, getYRot(), getXRot());
        else super.teleportTo(x, y, z);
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

    /** Dies as a living entity does; when he does, his client is told so, with the message of his death. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (dead && !wasDead && connection != null)
            connection.sendToClient(new ClientboundPlayerCombatKillPacket(getId(), source.getLocalizedDeathMessage(this)));
    }

    /**
     * A player with a client is moved by it, which tells the server his moves: here his motion runs down as there, but he
     * stays where his client has him.
     */
    @Override
    public void travel(Vec3 input) {
        if (!ChunkMap.hasClient(this)) {
            super.travel(input);
            return;
        }
        Vec3 at = position();
        super.travel(input);
        setPos(at);
    }

    /** Lies down in the bed whose head is at the position, if he may: awake, alive, near it, and by night. */
    @Override
    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos pos) {
        if (isSleeping() || !isAlive()) return Either.left(BedSleepingProblem.OTHER_PROBLEM);
        net.minecraft.core.Direction facing = level().getBlockState(pos).getValue(HorizontalDirectionalBlock.FACING);
        if (!isReachableBedBlock(pos) && !isReachableBedBlock(pos.relative(facing.getOpposite()))) return Either.left(BedSleepingProblem.TOO_FAR_AWAY);
        if (level().isDay()) return Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
        return super.startSleepInBed(pos);
    }

    private boolean isReachableBedBlock(BlockPos pos) {
        return Math.abs(getX() - (pos.getX() + 0.5)) <= 3.0 && Math.abs(getY() - pos.getY()) <= 2.0 && Math.abs(getZ() - (pos.getZ() + 0.5)) <= 3.0;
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
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    /** Sends the changed slots and values of the player's menus to his client, where the same menu is open. */
    private final ContainerListener containerListener = new ContainerListener() {
        @Override
        public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
            if (connection == null) return;
            int id = menu.containerId, state = menu.getStateId();
            ItemStack sent = stack.copy();
            connection.sendToClient(client -> client.handleContainerSetSlot(id, state, slot, sent));
        }

        @Override
        public void dataChanged(AbstractContainerMenu menu, int index, int value) {
            if (connection == null) return;
            int id = menu.containerId;
            connection.sendToClient(client -> client.handleContainerSetData(id, index, value));
        }
    };

    /** The menu's changes go to the player's client from now on, starting with all it holds. */
    public void initMenu(AbstractContainerMenu menu) {
        menu.addSlotListener(containerListener);
        menu.broadcastFullState();
    }

    /** The player's inventory goes to his client, whole, then as it changes: on joining, respawning or changing level. */
    public void initInventoryMenu() { initMenu(inventoryMenu); }

    /** The client gets its own copy of the offers, for its trading menu of that id. */
    @Override
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
        net.minecraft.world.item.trading.MerchantOffers sent = offers.copy();
        if (connection != null) connection.sendToClient(client -> client.handleMerchantOffers(containerId, sent));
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
