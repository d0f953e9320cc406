package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.registry.LanteaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * <b>Keeps the Brotherhood tombs in Sudaria as they were built.</b>
 *
 * <p>Near the tombs' stone a player who is not in creative mode:</p>
 *
 * <ul>
 *   <li>cannot use a held block item on a block, unless it is a light source
 *       (candle, lantern or a torch other than a redstone torch);</li>
 *   <li>cannot place any block that is not such a light source;</li>
 *   <li>cannot use buckets or boats on a block or in the air.</li>
 * </ul>
 *
 * <p>Breaking is not handled here.</p>
 */
public final class CatacombGuard {
    /** How close to the tombs a placement is still the monks' business. */
    private static final int NEAR = 3;

    private CatacombGuard() {
    }

    /** True for any of the tombs' stone family — the rule answers only down here. */
    public static boolean stone(BlockState state) {
        // The slab and the door belong to the family too, so a tomb doorway or slab is enough to
        // trigger the guard.
        return state.is(LanteaBlocks.BROTHERHOOD_TOMB_STONE.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_ANDESITE.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_TUFF.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_COBBLESTONE.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_MOSSY_COBBLESTONE.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_STONE_BRICKS.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_MOSSY_STONE_BRICKS.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_CRACKED_STONE_BRICKS.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_SLAB.get())
                || state.is(LanteaBlocks.BROTHERHOOD_TOMB_DOOR.get());
    }

    /** Candles, lanterns and torches other than redstone torches. */
    private static boolean light(Block block) {
        return block instanceof AbstractCandleBlock
                || block instanceof LanternBlock
                || (block instanceof BaseTorchBlock && !(block instanceof RedstoneTorchBlock));
    }

    /** True when the held item may not be used here: a non-light block item, a bucket or a boat. */
    private static boolean kept(ItemStack stack) {
        Item item = stack.getItem();
        // Block items are judged by the block they place, so a redstone torch item is refused
        // while other torches pass.
        if (item instanceof BlockItem held) {
            return !light(held.getBlock());
        }
        return fallsWith(item);
    }

    /** Buckets and boats. */
    private static boolean fallsWith(Item item) {
        return item instanceof BucketItem || item instanceof BoatItem;
    }

    /** True when tomb stone lies within {@code near} blocks of {@code pos} in Sudaria. */
    private static boolean inThem(Level level, BlockPos pos, int near) {
        // Outside Sudaria nothing is guarded, however close tomb blocks are.
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)) {
            return false;
        }
        // Scans a cube of (2·near+1)³ positions and stops at the first tomb block: near 3 gives
        // 7×7×7 = 343 checks, near 5 gives 11×11×11 = 1331.
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-near, -near, -near),
                pos.offset(near, near, near))) {
            // Unloaded positions count as no tomb stone, so the scan never loads a chunk.
            if (level.isLoaded(at) && stone(level.getBlockState(at))) {
                return true;
            }
        }
        return false;
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Creative players are never stopped.
        if (event.getEntity().getAbilities().instabuild) {
            return;
        }
        // The area is measured around the block the item would land in, the clicked block's
        // neighbour on the clicked face. With no face, nothing is denied.
        if (kept(event.getItemStack()) && event.getFace() != null
                && inThem(event.getLevel(), event.getPos().relative(event.getFace()), NEAR)) {
            // Only the item's use is denied; the clicked block can still be used.
            event.setUseItem(TriState.FALSE);
        }
    }

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity().getAbilities().instabuild || !fallsWith(event.getItemStack().getItem())) {
            return;
        }
        // Checked around the player, with a wider radius than for placing.
        if (inThem(event.getLevel(), event.getEntity().blockPosition(), 5)) {
            // Cancelling alone is not enough to stop the item's use, so the result is also set to
            // FAIL.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by players are stopped.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Light sources pass even right beside the tombs.
        if (player.getAbilities().instabuild || light(event.getPlacedBlock().getBlock())) {
            return;
        }
        if (event.getLevel() instanceof Level level && inThem(level, event.getPos(), NEAR)) {
            event.setCanceled(true);
        }
    }
}
