package io.github.branelia.lantea.block;

import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.transit.HorizonShape;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Cover blocks for assembled gate pieces.  Right-click a piece at the
 * controller's level with a full solid block held and the piece shows that
 * block; breaking it takes the cover off first.  Blocks cannot be placed in
 * an assembled gate's opening.
 */
public final class GateCover {

	public static final ModelProperty<BlockState> COVER = new ModelProperty<>();

	private static final String KEY = "Cover";

	private GateCover() {}

	/** A block entity that carries a cover. */
	public interface Holder {
		@Nullable BlockState cover();

		void setCover(@Nullable BlockState cover);

		/** Whether this holder accepts a cover at all. */
		default boolean takesCover() {
			return true;
		}
	}

	/** What it takes to be a cover: a full, solid cube, model rendering, no block entity. */
	public static boolean fits(BlockState state, BlockGetter level, BlockPos pos) {
		// Block entities and non-model render shapes are refused, as well as anything that is not
		// a full solid cube.
		return !state.isAir()
				&& !state.hasBlockEntity()
				&& state.getRenderShape() == RenderShape.MODEL
				&& state.isSolidRender(level, pos)
				&& state.isCollisionShapeFullBlock(level, pos);
	}

	/**
	 * Is this an assembled controller, or an assembled part on the same level
	 * as its controller?
	 */
	public static boolean atFoot(Level level, BlockPos pos, BlockState state) {
		if (state.getBlock() instanceof StargateControllerBlock) {
			// An assembled controller counts on any level.
			return state.getValue(StargateControllerBlock.ASSEMBLED);
		}

		if (state.getBlock() instanceof StargatePartBlock && state.getValue(StargatePartBlock.ASSEMBLED)
				&& level.getBlockEntity(pos) instanceof StargatePartBlockEntity part) {
			BlockPos controller = part.controllerPos();

			// A part counts only on the controller's Y level, and never without a controller.
			return controller != null && controller.getY() == pos.getY();
		}

		return false;
	}

	/** Is this an assembled controller or part, which shows its cover? */
	public static boolean shown(@Nullable BlockState state) {
		// Unlike atFoot there is no level check: any assembled part shows its cover.
		if (state == null) return false;

		if (state.getBlock() instanceof StargateControllerBlock) {
			return state.getValue(StargateControllerBlock.ASSEMBLED);
		}

		return state.getBlock() instanceof StargatePartBlock && state.getValue(StargatePartBlock.ASSEMBLED);
	}

	/** Put the held block on a piece as its cover, giving back the old one. */
	public static InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		ItemStack material = player.getItemInHand(hand);

		// PASS lets other handling of the click go on.
		if (!(material.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
		if (!(level.getBlockEntity(pos) instanceof Holder part)) return InteractionResult.PASS;
		if (!atFoot(level, pos, state)) return InteractionResult.PASS;

		// The cover state is worked out as if the held block were placed at the hit, so it can
		// take the player's orientation.
		BlockState covered = item.getBlock().getStateForPlacement(
				new BlockPlaceContext(player, hand, material, hit));

		if (covered == null || !fits(covered, level, pos)) return InteractionResult.PASS;
		// A holder that takes no cover still ends the click, with a message and no change.
		if (!part.takesCover()) {
			if (!level.isClientSide) player.displayClientMessage(Component.translatable("lantea.gate.power.node_under_foot"), true);
			return InteractionResult.sidedSuccess(level.isClientSide);
		}
		// The same cover again changes nothing and costs nothing.
		if (covered.equals(part.cover())) return InteractionResult.CONSUME;

		if (!level.isClientSide) {
			BlockState previous = part.cover();
			part.setCover(covered);
			// Creative players keep the held block.
			if (!player.getAbilities().instabuild) material.shrink(1);

			if (previous != null) give(player, previous);
			sound(level, pos, player, covered);
		}

		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** The cover the piece currently shows, if any. */
	public static @Nullable BlockState showing(BlockGetter level, BlockPos pos, BlockState state) {
		return !shown(state) || !(level.getBlockEntity(pos) instanceof Holder part) ? null : part.cover();
	}

	/**
	 * Break a covered piece by taking its cover off.  Returns whether the
	 * piece itself should break, i.e. whether there was no cover shown.
	 */
	public static boolean dig(BlockState state, Level level, BlockPos pos, Player player) {
		BlockState covered = showing(level, pos, state);

		// With no cover shown, the piece itself breaks.
		if (covered == null) return true;
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof Holder part) {
			part.setCover(null);
			// Creative players get no drop. The cover is removed either way.
			if (!player.getAbilities().instabuild) drop(level, pos, covered);
		}

		return false;
	}

	/**
	 * Mining speed of a piece: that of its shown cover, if any.
	 *
	 * @param own the piece's own mining speed, used without a cover
	 */
	public static float destroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos, float own) {
		BlockState covered = showing(level, pos, state);
		// The cover's own progress is taken at the piece's position.
		return covered == null ? own : covered.getDestroyProgress(player, level, pos);
	}

	/**
	 * Does {@code pos} lie in the opening of an assembled gate, going by the
	 * cells of {@link HorizonShape#MILKY_WAY}?
	 */
	public static boolean inOpening(BlockGetter level, BlockPos pos) {
		// For each cell and facing, this is where the controller would stand if pos were that
		// cell. E.g. across 1 and up 2 facing north puts it one block west and two below.
		for (StargateStructureOffset cell : HorizonShape.MILKY_WAY.coveredCells()) {
			for (Direction facing : Direction.Plane.HORIZONTAL) {
				BlockPos controller = pos.relative(facing.getClockWise(), -cell.across()).below(cell.up());
				BlockState there = level.getBlockState(controller);
				if (there.getBlock() instanceof StargateControllerBlock
						&& there.getValue(StargateControllerBlock.ASSEMBLED)
						&& there.getValue(StargateControllerBlock.FACING) == facing) return true;
			}
		}

		return false;
	}

	/** Keeps block items from being used when they would place into a gate opening. */
	public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
		ItemStack stack = event.getItemStack();
		if (!(stack.getItem() instanceof BlockItem item)) return;

		// This is the position the item would place at, which can differ from the clicked block. A
		// null context means no placement.
		BlockPlaceContext context = item.updatePlacementContext(new BlockPlaceContext(
				event.getEntity(), event.getHand(), stack, event.getHitVec()));
		if (context != null && inOpening(event.getLevel(), context.getClickedPos())) {
			// Only the item use is denied. The clicked block's own interaction is left alone.
			event.setUseItem(TriState.FALSE);
		}
	}

	/** Cancels any entity placing a block into a gate opening. */
	public static void onPlace(BlockEvent.EntityPlaceEvent event) {
		if (inOpening(event.getLevel(), event.getPos())) event.setCanceled(true);
	}

	public static void drop(Level level, BlockPos pos, @Nullable BlockState cover) {
		// Blocks without an item form make an empty stack, so nothing pops.
		ItemStack stack = cover == null ? ItemStack.EMPTY : new ItemStack(cover.getBlock());
		if (!stack.isEmpty()) Block.popResource(level, pos, stack);
	}

	public static void save(CompoundTag tag, @Nullable BlockState cover) {
		if (cover != null) tag.put(KEY, NbtUtils.writeBlockState(cover));
	}

	public static @Nullable BlockState load(CompoundTag tag) {
		if (!tag.contains(KEY)) return null;

		BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(KEY));
		// An air state reads as no cover.
		return state.isAir() ? null : state;
	}

	public static ModelData modelData(@Nullable BlockState cover) {
		return cover == null ? ModelData.EMPTY : ModelData.builder().with(COVER, cover).build();
	}

	/** On the client, refresh a part's model data and rerender it. */
	public static void redraw(@Nullable Level level, BlockEntity part) {
		if (level == null || !level.isClientSide) return;

		part.requestModelDataUpdate();
		// UPDATE_IMMEDIATE makes the client rerender now, with the refreshed model data.
		level.sendBlockUpdated(part.getBlockPos(), part.getBlockState(), part.getBlockState(), Block.UPDATE_IMMEDIATE);
	}

	private static void give(Player player, BlockState state) {
		ItemStack stack = new ItemStack(state.getBlock());
		// Blocks without an item form give nothing back.
		if (stack.isEmpty()) return;

		// creative players who already have the block get nothing back
		if (player.getAbilities().instabuild && player.getInventory().contains(stack)) return;

		// The stack is dropped at the player when the inventory has no room.
		if (!player.getInventory().add(stack)) player.drop(stack, false);
	}

	private static void sound(Level level, BlockPos pos, Player player, BlockState cover) {
		SoundType sound = cover.getSoundType(level, pos, player);
		level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
				(sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
	}
}
