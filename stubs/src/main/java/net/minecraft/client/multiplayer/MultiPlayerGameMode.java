// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The client's half of what its player does to the world, each then sent to the server for its half. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private boolean isDestroying;
    /** The hotbar slot the server was last told the player selected. */
    private int sentSlot;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Applies the click to the player's menu on the client, then to the same menu on the server. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) return;
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer != null && serverPlayer != player && serverPlayer.containerMenu.containerId == containerId)
            serverPlayer.containerMenu.clicked(slotId, mouseButton, clickType, serverPlayer);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (player != null && player.containerMenu.containerId == containerId)
            player.containerMenu.clickMenuButton(player, buttonId);
    }

    private void send(Packet<ServerGamePacketListener> packet) {
        connection.send(packet);
    }

    /** Each client tick the server hears of a new hotbar selection. */
    public void tick() {
        sendSelectedSlot();
    }

    /** Tells the server the player's selected hotbar slot, when it changed since it was last told. */
    private void sendSelectedSlot() {
        int selected = minecraft.player.getInventory().selected;
        if (selected == sentSlot) return;
        sentSlot = selected;
        send(server -> server.handleSetCarriedItem(selected));
    }

    /**
     * A right click on a block, on the client's level: the loader's event, then the block's use with the item, then
     * (with the main hand) without it, then the item's useOn; then the server is sent the click for its half.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        sendSelectedSlot();
        InteractionResult result = performUseItemOn(player, hand, hit);
        send(server -> server.handleUseItemOn(hand, hit));
        return result;
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        boolean sneaking = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !sneaking) {
            BlockState state = minecraft.level.getBlockState(pos);
            ItemInteractionResult withItem = state.useItemOn(stack, minecraft.level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(minecraft.level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * A right click with the held item: the server first hears where the player stands and looks; then the loader's
     * event and the item's use on the client (the hand gets what it hands back), then the use is sent to the server.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        sendSelectedSlot();
        if (player instanceof LocalPlayer local) local.sendPosition();
        InteractionResult result = InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!player.getCooldowns().isOnCooldown(stack.getItem())) {
            InteractionResult cancelled = CommonHooks.onItemRightClick(player, hand);
            if (cancelled != null) {
                result = cancelled;
            } else {
                InteractionResultHolder<ItemStack> holder = stack.use(minecraft.level, player, hand);
                if (holder.getObject() != stack) player.setItemInHand(hand, holder.getObject());
                result = holder.getResult();
            }
        }
        send(server -> server.handleUseItem(hand));
        return result;
    }

    /** A right click on an entity: sent to the server, then the player's use of it on the client. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        sendSelectedSlot();
        int id = target.getId();
        send(server -> server.handleInteract(id, hand, null));
        return player.interactOn(target, hand);
    }

    /** A right click at the point of an entity the crosshair meets: sent to the server, then the loader's event on the client. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        sendSelectedSlot();
        int id = target.getId();
        Vec3 at = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        send(server -> server.handleInteract(id, hand, at));
        InteractionResult cancelled = CommonHooks.onInteractEntityAt(player, target, at, hand);
        return cancelled != null ? cancelled : InteractionResult.PASS;
    }

    /** A left click on an entity: sent to the server, then the player's attack on the client. */
    public void attack(Player player, Entity target) {
        sendSelectedSlot();
        int id = target.getId();
        send(server -> server.handleAttack(id));
        player.attack(target);
    }

    /**
     * A left click on a block: the loader's event on the client and the start sent to the server; then the block's
     * attack, and a block the player breaks at once (in creative, or by its speed) goes; any other is mined on.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        PlayerInteractEvent.LeftClickBlock event = CommonHooks.onLeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START);
        send(server -> server.handlePlayerAction(pos, PlayerInteractEvent.LeftClickBlock.Action.START, face));
        if (event.isCanceled()) return false;
        BlockState state = minecraft.level.getBlockState(pos);
        if (!player.isCreative() && event.getUseBlock() != TriState.FALSE) state.attack(minecraft.level, pos, player);
        if (player.isCreative() || state.getDestroyProgress(player, minecraft.level, pos) >= 1.0F) {
            destroyBlock(pos);
        } else {
            isDestroying = true;
            destroyBlockPos = pos;
            destroyProgress = 0.0F;
        }
        return true;
    }

    /** The attack key held on a block: mining goes on, and once done the server is told and the block goes. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        sendSelectedSlot();
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        destroyProgress += state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            send(server -> server.handlePlayerAction(pos, PlayerInteractEvent.LeftClickBlock.Action.STOP, face));
            destroyBlock(pos);
        }
        return true;
    }

    /** The attack key let go: mining under way is left off, and the server told so. */
    public void stopDestroyBlock() {
        if (!isDestroying) return;
        isDestroying = false;
        BlockPos pos = destroyBlockPos;
        send(server -> server.handlePlayerAction(pos, PlayerInteractEvent.LeftClickBlock.Action.ABORT, Direction.DOWN));
    }

    /** The client's half of breaking a block: it goes from the client's level as broken by the player. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) return false;
        boolean removed = state.getBlock().onDestroyedByPlayer(state, minecraft.level, pos, minecraft.player, false, minecraft.level.getFluidState(pos));
        if (removed) state.getBlock().destroy(minecraft.level, pos, state);
        return removed;
    }
}
