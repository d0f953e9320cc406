package io.github.branelia.lantea.item;

import io.github.branelia.lantea.block.ZpmHubBaseBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The hub as an item: placed on a base, it goes above the base's origin block
 * instead of the clicked spot, or not at all if that spot is taken.
 */
public class ZpmHubItem extends BlockItem {

	public ZpmHubItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	@Nullable
	public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
		BlockPos below = context.getClickedPos().below();
		BlockState base = context.getLevel().getBlockState(below);
		// Not clicked on a base: place at the clicked spot as usual.
		if (!(base.getBlock() instanceof ZpmHubBaseBlock)) {
			return context;
		}
		// The hub belongs directly above the base's origin block, whichever base block was
		// clicked.
		BlockPos onOrigin = ZpmHubBaseBlock.origin(below, base).above();
		if (onOrigin.equals(context.getClickedPos())) {
			return context;
		}
		// Null cancels the placement when the spot above the origin is taken; it does not fall
		// back to the clicked spot.
		return context.getLevel().getBlockState(onOrigin).canBeReplaced(context)
				? BlockPlaceContext.at(context, onOrigin, Direction.UP)
				: null;
	}
}
