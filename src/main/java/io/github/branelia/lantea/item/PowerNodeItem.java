/*
 * Moves power nodes between inventories and Pegasus gates, with each node's charge kept in the
 * item's data and handed to the gate when it is fitted. Using the item on any part of a gate finds
 * the controller through gateAt and calls fit on the server, which checks the gate, fits the node
 * and uses up the stack. Right-clicking a fitted node goes through onRightClick to takeOff, which
 * gets the charge back from the gate and rebuilds the item with withCharge.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.block.PowerNodeBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.core.energy.PowerNodes;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Fitted to an assembled Pegasus Stargate one node at a time, up to three; the item carries the
 * node's charge, which goes with it onto the gate and comes back when it is taken off.
 */
public class PowerNodeItem extends Item {
    private static final String KEY_CHARGE = "Charge";

    public PowerNodeItem(Properties properties) {
        super(properties);
    }

    public static long charge(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // Unlike the fuel cell, a node with no data reads as empty, and a stored value is clamped
        // to the node's range.
        return tag != null ? PowerNodes.clamp(tag.getLong(KEY_CHARGE)) : 0L;
    }

    public static ItemStack withCharge(long charge) {
        ItemStack stack = new ItemStack(LanteaItems.POWER_NODE.get());
        long clamped = PowerNodes.clamp(charge);
        // A node at zero charge gets no data at all, which charge() still reads as 0.
        if (clamped > 0L)
            ItemData.update(stack, tag -> tag.putLong(KEY_CHARGE, clamped));
        return stack;
    }

    /** The gate at this position: its controller, a fitted power node, or one of its parts */
    @Nullable
    public static StargateControllerBlockEntity gateAt(Level level, BlockPos pos) {
        // The checks run in order: the controller itself, then a fitted power node block, which
        // resolves its own gate, then a gate part whose recorded controller position still holds a
        // controller; anything else gives null.
        if (level.getBlockEntity(pos) instanceof StargateControllerBlockEntity gate)
            return gate;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof PowerNodeBlock)
            return PowerNodeBlock.gate(level, state, pos);
        if (level.getBlockEntity(pos) instanceof StargatePartBlockEntity part
                && part.controllerPos() != null
                && level.getBlockEntity(part.controllerPos()) instanceof StargateControllerBlockEntity controller)
            return controller;
        return null;
    }

    /**
     * Fits the node to the gate, or tells the player why it cannot be fitted.
     */
    public static void fit(StargateControllerBlockEntity gate, @Nullable Player player, ItemStack stack) {
        // The first condition that fails picks the message: the wrong gate kind wins over an
        // unassembled structure, which wins over a power coupler being present, a full set of
        // slots or no free place.
        String refusal = gate.kind() != GateKind.PEGASUS ? "lantea.gate.power.node_not_pegasus"
                : !gate.structureAssembled() ? "lantea.gate.power.node_not_whole"
                : gate.hasPowerCoupler() ? "lantea.gate.power.node_coupler"
                : gate.powerNodeCount() >= PowerNodes.SLOTS ? "lantea.gate.power.node_full"
                : !gate.powerNodePlaceLeft() ? "lantea.gate.power.node_ground" : null;
        // fitPowerNode runs only once every check above has passed; a negative result means the
        // gate refused, and the stack is then left untouched.
        if (refusal == null && gate.fitPowerNode(charge(stack)) < 0)
            refusal = "lantea.gate.power.node_blocked";
        if (refusal != null) {
            if (player != null)
                player.displayClientMessage(Component.translatable(refusal), true);
            return;
        }
        // The stack is consumed only after the node is on the gate, except for a creative player;
        // with no player it is always consumed.
        if (player == null || !player.getAbilities().instabuild)
            stack.shrink(1);
        if (gate.getLevel() != null)
            gate.getLevel().playSound(null, gate.getBlockPos(), SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.8f, 0.7f);
        // The count is read after fitting, so the message shows the new total, such as 2 of
        // PowerNodes.SLOTS.
        if (player != null)
            player.displayClientMessage(Component.translatable("lantea.gate.power.node_fitted",
                    gate.powerNodeCount(), PowerNodes.SLOTS), true);
    }

    /** Take a node off into the player's inventory carrying what it held */
    public static void takeOff(StargateControllerBlockEntity gate, int place, Player player) {
        long charge = gate.takePowerNode(place);
        // A negative charge means no node came off at that place, so nothing is given and no sound
        // plays.
        if (charge < 0L)
            return;
        ItemStack node = withCharge(charge);
        // When the inventory cannot take the node it is dropped at the player instead, so the
        // charge is never lost.
        if (!player.getInventory().add(node))
            player.drop(node, false);
        if (gate.getLevel() != null)
            gate.getLevel().playSound(null, gate.getBlockPos(), SoundEvents.IRON_TRAPDOOR_OPEN,
                    SoundSource.BLOCKS, 0.8f, 0.7f);
        player.displayClientMessage(Component.translatable("lantea.gate.power.node_removed"), true);
    }

    /**
     * Taking a node off by hand: right-clicking a fitted node hands it back to the player.
     */
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        PowerNodeBlock.Hit node = PowerNodeBlock.hit(level, event.getPos(),
                event.getHitVec().getLocation(), player.getViewVector(1.0f));
        // A click that does not land on a fitted node leaves the event alone, so normal block and
        // item use go ahead.
        if (node == null)
            return;
        // Removal happens only on the server and only for the main hand, so an off-hand event
        // never removes a second node.
        if (!level.isClientSide && event.getHand() == InteractionHand.MAIN_HAND)
            takeOff(node.gate(), node.place(), player);
        // The event is cancelled on both sides so that the node block and the held item do not
        // also react to the click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        StargateControllerBlockEntity gate = gateAt(level, context.getClickedPos());
        // PASS lets a click on anything other than a gate fall through to ordinary handling.
        if (gate == null)
            return InteractionResult.PASS;
        if (!level.isClientSide)
            fit(gate, context.getPlayer(), context.getItemInHand());
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        long charge = charge(stack);
        tooltip.add(Component.translatable("lantea.power.energy",
                PowerTooltip.figure(charge), PowerTooltip.energy(PowerNodes.CAPACITY))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.lantea.power_node.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return charge(stack) < PowerNodes.CAPACITY;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        long left = charge(stack);
        // The same 13-unit bar as the fuel cell, measured against PowerNodes.CAPACITY, with any
        // nonzero charge shown as at least 1.
        return left <= 0 ? 0 : Math.max(1, Math.round(13f * left / PowerNodes.CAPACITY));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x7FDCEB;
    }

}
