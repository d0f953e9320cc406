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
