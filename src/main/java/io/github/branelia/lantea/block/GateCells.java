package io.github.branelia.lantea.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Model data for gate parts: an opaque {@link Cell} token, resolved on the
 * client by the {@link Source} installed through {@link #source}, plus the
 * cover block if any.
 */
public final class GateCells {

	/** Which surface cell a part shows, if any. */
	public static final ModelProperty<Cell> CELL = new ModelProperty<>();

	/**
	 * Until a resolver is installed every cell is null, so modelData carries only the cover.
	 * Volatile makes the installed resolver visible to other threads.
	 */
	private static volatile Source source = (level, controller, pos) -> null;

	private GateCells() {}

	/** Install the resolver. */
	public static void source(Source source) {
		GateCells.source = source;
	}

	/** Resolve a part's surface cell and cover block to its model data. */
	public static ModelData modelData(@Nullable Level level, @Nullable BlockPos controller, BlockPos pos, @Nullable BlockState cover) {
		// Cells are resolved only on the client and only with a known controller.
		Cell cell = level != null && level.isClientSide && controller != null
				? source.cell(level, controller, pos)
				: null;
		// With no cell this gives cover-only data, or empty data when there is no cover either.
		if (cell == null) return GateCover.modelData(cover);

		ModelData.Builder data = ModelData.builder().with(CELL, cell);
		if (cover != null) data.with(GateCover.COVER, cover);

		return data.build();
	}

	/** Opaque to everything but its resolver. */
	public interface Cell {}

	@FunctionalInterface
	public interface Source {
		@Nullable Cell cell(Level level, BlockPos controller, BlockPos pos);
	}
}
