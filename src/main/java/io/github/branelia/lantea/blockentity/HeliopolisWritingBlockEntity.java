package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Block entity of the Heliopolis writing; it supplies the wide render bounds the writing needs. */
public class HeliopolisWritingBlockEntity extends BlockEntity {
	public HeliopolisWritingBlockEntity(BlockPos pos, BlockState state) {
		super(LanteaBlockEntities.HELIOPOLIS_WRITING.get(), pos, state);
	}

	/** Reaches past the chamber's corner on every side and 13 blocks up, for the renderer's frustum. */
	public AABB renderBounds() {
		// Adds 5.5 beyond the chamber corner, rounds up, and adds one block of margin. A corner of
		// 10 would give 17.
		var reach = (int) Math.ceil(Chamber.CORNER + 5.5) + 1;
		var pos = getBlockPos();
		// The +1 on the upper x and z edges covers the block's own width, so the box spreads
		// evenly around it.
		return new AABB(pos.getX() - reach, pos.getY(), pos.getZ() - reach, pos.getX() + reach + 1, pos.getY() + 12 + 1, pos.getZ() + reach + 1);
	}
}
