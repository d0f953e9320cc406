/*
 * Item for the adapter on a dematerializer block. fit writes a chosen AdapterSide into the block
 * state's ADAPTER property and uses up one item outside instant-build mode. takeOff sets the
 * property back to NONE and hands the player a new adapter. Both call invalidateCapabilities after
 * setBlock, so cached capability lookups at that position are refreshed for the changed side.
 */
package io.github.branelia.lantea.dematerializer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The adapter that can be fitted to a side of a dematerializer block.
 */
public class DematerializerAdapterItem extends Item {

    public DematerializerAdapterItem(Properties properties) {
        super(properties);
    }

    /**
     * Fits the adapter on a side chosen from the block's facing, the clicked
     * face and where the player stands, unless one is fitted already.
     */
    static void fit(Level level, BlockPos pos, BlockState state,
            Player player, ItemStack stack, Direction clicked) {
        // A block that already has an adapter stays unchanged and the stack is kept. The message
        // shows in the action bar.
        if (state.getValue(DematerializerBlock.ADAPTER).fitted()) {
            player.displayClientMessage(
                    Component.translatable("lantea.dematerializer.adapter_present"), true);
            return;
        }
        // Offset from the block centre to the player's eye, so the side choice can take into
        // account where the player stands.
        Vec3 toward = player.getEyePosition().subtract(Vec3.atCenterOf(pos));
        AdapterSide side = AdapterSide.choose(
                state.getValue(DematerializerBlock.FACING), clicked, toward);
        // Flag 3 notifies neighbours and sends the new state to clients.
        level.setBlock(pos, state.setValue(DematerializerBlock.ADAPTER, side), 3);
        level.invalidateCapabilities(pos);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        player.displayClientMessage(
                Component.translatable("lantea.dematerializer.adapter_fitted"), true);
    }

    /** Removes the adapter from the block and gives it to the player. */
    static void takeOff(Level level, BlockPos pos, BlockState state, Player player) {
        level.setBlock(pos, state.setValue(DematerializerBlock.ADAPTER, AdapterSide.NONE), 3);
        level.invalidateCapabilities(pos);
        ItemStack adapter = new ItemStack(Dematerializers.ADAPTER.get());
        // If the inventory has no room, the adapter is dropped into the world at the player
        // instead of being lost.
        if (!player.getInventory().add(adapter)) {
            player.drop(adapter, false);
        }
        player.displayClientMessage(
                Component.translatable("lantea.dematerializer.adapter_removed"), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.lantea.dematerializer_adapter.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
