/*
 * a stela segment's block state holds two properties: its part, which selects the outline shape
 * from a static map, and a text index from 0 to 7. Code that builds a column calls part with each
 * segment's height above the base, and the method turns it into a full state. When a player uses
 * the block, the server passes the player and the text index to StelaReading and shows the result
 * in the action bar.
 */
package io.github.branelia.lantea.block.arkhan;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.server.arkhan.StelaReading;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// one segment of a stela column; each segment carries one of eight text lines,
// shown to the player when the block is used.
public class StelaBlock extends Block {

	public enum Part implements StringRepresentable {
		BASE, LOWER, MIDDLE, UPPER, CAPITAL, BROKEN;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
	public static final IntegerProperty TEXT = IntegerProperty.create("text", 0, 7);

	/**
	 * an 11-pixel-wide column shared by the three middle parts, so stacked shafts line up.
	 */
	private static final VoxelShape SHAFT = Block.box(2.5, 0, 2.5, 13.5, 16, 13.5);
	private static final Map<Part, VoxelShape> SHAPES = new EnumMap<>(Part.class);

	static {
		// three tiers that narrow upward; the top tier matches SHAFT so the base meets the segment
		// above it.
		SHAPES.put(Part.BASE, Shapes.or(
				Block.box(1, 0, 1, 15, 8, 15),
				Block.box(1.5, 8, 1.5, 14.5, 10, 14.5),
				Block.box(2.5, 10, 2.5, 13.5, 16, 13.5)));
		SHAPES.put(Part.LOWER, SHAFT);
		SHAPES.put(Part.MIDDLE, SHAFT);
		SHAPES.put(Part.UPPER, SHAFT);
		// the reverse of the base: it widens from shaft width to the full block.
		SHAPES.put(Part.CAPITAL, Shapes.or(
				Block.box(2.5, 0, 2.5, 13.5, 6.5, 13.5),
				Block.box(1.5, 6.5, 1.5, 14.5, 8.5, 14.5),
				Block.box(0, 8.5, 0, 16, 16, 16)));
		// a half-height stump of shaft width.
		SHAPES.put(Part.BROKEN, Block.box(2.5, 0, 2.5, 13.5, 8, 13.5));
	}

	public StelaBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(PART, Part.BASE).setValue(TEXT, 0));
	}

	// the segment at position "up" (1 for the base) in a column of the given height;
	// the top of a column shorter than five segments is a broken stump.
	public BlockState part(int up, int height, int text) {
		// for example, height 3 and up 3 give BROKEN; height 7 gives CAPITAL for up 5, 6 and 7. An
		// up below 1 gives a negative index and throws.
		Part part = up == height && height < 5
				? Part.BROKEN
				: Part.values()[Math.min(up, Part.CAPITAL.ordinal() + 1) - 1];
		// floorMod wraps any text into the 0–7 range of TEXT, so -1 becomes 7 and 9 becomes 1.
		return defaultBlockState().setValue(PART, part).setValue(TEXT, Math.floorMod(text, 8));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(PART, TEXT);
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return simpleCodec(StelaBlock::new);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// only the server produces the message.
		if (!level.isClientSide) {
			player.displayClientMessage(StelaReading.next(player, state.getValue(TEXT)), true);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context) {
		// every Part has an entry in SHAPES, so this never returns null.
		return SHAPES.get(state.getValue(PART));
	}
}
