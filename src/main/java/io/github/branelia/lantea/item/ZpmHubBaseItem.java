package io.github.branelia.lantea.item;

import io.github.branelia.lantea.block.ZpmHubBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The base as an item: placed under a hub, it goes below the hub's origin block
 * instead of the clicked spot, or not at all if that spot is taken.
 */
public class ZpmHubBaseItem extends BlockItem {

	public ZpmHubBaseItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	@Nullable
	public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
		BlockPos above = context.getClickedPos().above();
		BlockState hub = context.getLevel().getBlockState(above);
		// Not clicked under a hub: place at the clicked spot as usual.
		if (!(hub.getBlock() instanceof ZpmHubBlock)) {
			return context;
		}
		// The base belongs directly below the hub's origin block, whichever hub block was clicked.
		BlockPos underOrigin = ZpmHubBlock.origin(above, hub).below();
		if (underOrigin.equals(context.getClickedPos())) {
			return context;
		}
		// Null cancels the placement when the spot under the origin is taken; it does not fall
		// back to the clicked spot.
		return context.getLevel().getBlockState(underOrigin).canBeReplaced(context)
				? BlockPlaceContext.at(context, underOrigin, Direction.UP)
				: null;
	}
}
