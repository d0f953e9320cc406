// Part of the stand-in for the game.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType gameMode) {
        if (gameMode == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameMode;
        gameMode.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /**
     * A left click on a block (start, stop or abort of mining): the loader's event (a cancel leaves the block), then at
     * the start the block's attack; a creative player, an instant break, or a mining finished at the stop breaks it.
     */
    public void handleBlockBreakAction(net.minecraft.core.BlockPos pos, net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action action,
            net.minecraft.core.Direction face) {
        var event = net.neoforged.neoforge.common.CommonHooks.onLeftClickBlock(player, pos, face, action);
        boolean start = action == net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START;
        if (event.isCanceled() || !start && action != net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.STOP) return;
        net.minecraft.world.level.block.state.BlockState state = player.serverLevel().getBlockState(pos);
        if (start && !isCreative()) {
            if (event.getUseBlock() != net.neoforged.neoforge.common.util.TriState.FALSE) state.attack(player.serverLevel(), pos, player);
            if (state.isAir() || state.getDestroyProgress(player, player.serverLevel(), pos) < 1.0F) return;
        }
        destroyBlock(pos);
    }

    /**
     * A player breaks a block: outside creative one that cannot be mined (hardness -1) stays; then the loader's break
     * event (a cancel leaves it), then the block goes as broken by the player; in survival the tool mines it, and it
     * drops what it drops when the player can harvest it.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        ServerLevel level = player.serverLevel();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!isCreative() && state.getDestroySpeed(level, pos) < 0.0F) return false;
        if (net.neoforged.neoforge.common.CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state).isCanceled()) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        net.minecraft.world.item.ItemStack tool = player.getMainHandItem(), used = tool.copy();
        boolean harvest = !isCreative() && state.canHarvestBlock(level, pos, player);
        if (!isCreative() && !tool.isEmpty()) tool.getItem().mineBlock(tool, level, state, pos, player);
        boolean removed = state.getBlock().onDestroyedByPlayer(state, level, pos, player, harvest, level.getFluidState(pos));
        if (removed) state.getBlock().destroy(level, pos, state);
        if (removed && harvest) state.getBlock().playerDestroy(level, player, pos, state, blockEntity, used);
        return true;
    }

    /** A right click with an item: the loader's event, then the item's use; the hand gets what the use hands back. */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult cancelled = net.neoforged.neoforge.common.CommonHooks.onItemRightClick(player, hand);
        if (cancelled != null) return cancelled;
        int count = stack.getCount();
        net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> holder = stack.use(level, player, hand);
        net.minecraft.world.item.ItemStack result = holder.getObject();
        if (result != stack || result.getCount() != count) player.setItemInHand(hand, result.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : result);
        return holder.getResult();
    }

    /**
     * A right click on a block: the loader's event, then the block's use with the item, then (with the main hand) without
     * it, then the item's useOn.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.core.BlockPos pos = hit.getBlockPos();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
                net.neoforged.neoforge.common.CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        boolean sneaking = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (event.getUseBlock() == net.neoforged.neoforge.common.util.TriState.TRUE
                || event.getUseBlock() == net.neoforged.neoforge.common.util.TriState.DEFAULT && !sneaking) {
            net.minecraft.world.ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                net.minecraft.world.InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem() == net.neoforged.neoforge.common.util.TriState.FALSE) return net.minecraft.world.InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return net.minecraft.world.InteractionResult.PASS;
        return stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }
}
