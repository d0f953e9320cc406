package io.github.branelia.lantea.item;

import io.github.branelia.lantea.block.DroneLaunchPadBlock;
import io.github.branelia.lantea.blockentity.DroneLaunchPadBlockEntity;
import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The Ancient Drone Launch Pad as an item. It places a 2x2 of pad quarters and carries the number
 * of drones it held (up to 16) and its custom name.
 */
public class DroneLaunchPadItem extends BlockItem {
    /** Item data: how many drones the pad holds. */
    private static final String KEY_DRONES = "Drones";

    public DroneLaunchPadItem(DroneLaunchPadBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /** An item carrying the given drones (capped at 16) and, if given, the pad's name. */
    public static ItemStack holding(int drones, @Nullable Component name) {
        ItemStack stack = new ItemStack(LanteaItems.ANCIENT_DRONE_PAD.get());
        // A count of zero or less writes no drone data, so the stack reads back as 0 like a
        // freshly made pad.
        if (drones > 0) {
            ItemData.update(stack, tag -> tag.putInt(KEY_DRONES, Math.min(drones, LaunchPads.MOST)));
        }
        if (name != null) {
            stack.set(DataComponents.CUSTOM_NAME, name);
        }
        return stack;
    }

    public static int drones(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // A missing tag or key reads as 0, and any stored value is clamped to 0..16. For example,
        // 20 reads as 16 and -3 reads as 0.
        return tag == null ? 0 : Math.max(0, Math.min(LaunchPads.MOST, tag.getInt(KEY_DRONES)));
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        // The 2x2 extends from the clicked block toward where the player looks; if that corner
        // does not fit, the other three corners are tried in turn.
        Vec3 look = player == null ? new Vec3(1, 0, 1) : player.getLookAngle();
        // A look component of exactly 0 counts as east or south. With no player, the default
        // vector picks east and south.
        int toEast = look.x >= 0 ? 1 : -1;
        int toSouth = look.z >= 0 ? 1 : -1;

        DroneLaunchPadBlock block = (DroneLaunchPadBlock) getBlock();
        int drones = drones(stack);
        BlockPos origin = null;
        // The corners are tried in this order: the look direction, then flipped east-west, then
        // flipped north-south, then both flipped. The first that fits wins.
        for (int[] footprint : new int[][] {{toEast, toSouth}, {-toEast, toSouth}, {toEast, -toSouth}, {-toEast, -toSouth}}) {
            // The candidate takes the smaller x and z of the clicked block and its neighbour. For
            // example, clicking x=5 while looking west (-1) gives origin x=4.
            BlockPos candidate = new BlockPos(Math.min(pos.getX(), pos.getX() + footprint[0]), pos.getY(), Math.min(pos.getZ(), pos.getZ() + footprint[1]));
            if (fits(context, candidate, block, drones)) {
                origin = candidate;
                break;
            }
        }
        // Returning FAIL here leaves the stack untouched when no corner fits.
        if (origin == null) {
            return InteractionResult.FAIL;
        }

        // Blocks are set only on the server, but both sides consume one item and return the sided
        // success result.
        if (!level.isClientSide) {
            for (int quarter = 0; quarter < LaunchPads.QUARTERS; quarter++) {
                // Each quarter gets its own share of the drone count, the same states that fits()
                // tested.
                level.setBlock(DroneLaunchPadBlock.at(origin, quarter), block.quarter(quarter, LaunchPads.share(drones, quarter)), Block.UPDATE_ALL);
            }
            // The stack's name carries over to the placed pad.
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            // The name goes only to the block entity at the origin quarter.
            if (name != null && level.getBlockEntity(origin) instanceof DroneLaunchPadBlockEntity pad) {
                pad.name(name);
            }
            SoundType sound = block.defaultBlockState().getSoundType(level, origin, player);
            // Sound and game event are at the clicked block, not the origin. Volume and pitch use
            // the same scaling as vanilla block placement.
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8F);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, block.defaultBlockState()));
        }
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Every quarter must be inside the build height, on a replaceable block, unobstructed, and
     *  somewhere the player may use the item. */
    private static boolean fits(BlockPlaceContext context, BlockPos origin, DroneLaunchPadBlock block, int drones) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        for (int quarter = 0; quarter < LaunchPads.QUARTERS; quarter++) {
            BlockPos pos = DroneLaunchPadBlock.at(origin, quarter);
            // This tests the exact state to be placed, so obstruction is checked against that
            // quarter's shape.
            BlockState state = block.quarter(quarter, LaunchPads.share(drones, quarter));
            // Any failing quarter rejects the whole corner. Without a player, the use-permission
            // check is skipped.
            if (level.isOutsideBuildHeight(pos)
                    || !level.getBlockState(pos).canBeReplaced(BlockPlaceContext.at(context, pos, context.getClickedFace()))
                    || !level.isUnobstructed(state, pos, CollisionContext.empty())
                    || player != null && !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A renamed pad still shows what it is.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            tooltip.add(Component.translatable("block.lantea.ancient_drone_pad")
                    .withStyle(ChatFormatting.GRAY));
        }
        // How many drones the pad holds, out of 16.
        tooltip.add(Component.translatable("lantea.drone_pad.tooltip", drones(stack), LaunchPads.MOST)
                .withStyle(ChatFormatting.GRAY));
    }
}
