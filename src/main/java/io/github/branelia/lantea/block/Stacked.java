package io.github.branelia.lantea.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Rules shared by blocks that stack into columns, kept in one place so every such block agrees on
 * where one block ends and the next begins.
 */
public final class Stacked
{
	// Cap on how far a column is walked down.
	private static final int MOST = 64;

	/** Where a block sits in its two-high column. */
	public enum Part implements StringRepresentable
	{
		/**
		 * The declaration order does not matter to the serialized names, which come from the
		 * constant names in lower case.
		 */
		SINGLE, BOTTOM, TOP;

		@Override
		public String getSerializedName()
		{
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	private Stacked()
	{
	}

	/** Blocks of {@code block} beneath {@code pos} in this column. */
	public static int below(BlockGetter level, BlockPos pos, Block block)
	{
		int n = 0;
		BlockPos.MutableBlockPos at = pos.mutable();
		// Stops after 64, so deeper columns get a capped count and their parity is taken from
		// that.
		while (n < MOST)
		{
			at.move(0, -1, 0);
			if (!level.getBlockState(at).is(block))
				break;
			n++;
		}
		return n;
	}

	/** Which part of the (capped) column the block at {@code pos} is. */
	public static Part part(BlockGetter level, BlockPos pos, Block block)
	{
		// An odd count below means a lower partner exists: a three-high column reads BOTTOM, TOP,
		// SINGLE from the bottom up.
		if (below(level, pos, block) % 2 == 1)
			return Part.TOP;
		return level.getBlockState(pos.above()).is(block) ? Part.BOTTOM : Part.SINGLE;
	}

	/**
	 * Which variant, out of {@code count}, a block shows.
	 *
	 * <p>Derived from the foot of its two-high pair rather than from {@code pos}, so both blocks of
	 * a pair show the same variant.
	 */
	public static int look(BlockGetter level, BlockPos pos, Block block, int count)
	{
		// A block at y = 11 with three below has odd parity, so its foot is y = 10, the same as
		// its partner's.
		int foot = pos.getY() - below(level, pos, block) % 2;
		// The constants are long literals, so each product is taken in long and cannot overflow
		// int; multiplication binds before the XOR.
		long h = pos.getX() * 73856093L ^ foot * 19349663L ^ pos.getZ() * 83492791L;
		h ^= h >>> 13;
		h *= -7046029254386353131L;
		// The shifted value is never negative; count must be positive, since floorMod throws on
		// zero.
		return Math.floorMod(h >>> 32, count);
	}
}
