/*
 * Stores several drone racks in one block state: a layout phase, a bitmask of present racks and a
 * count of loaded drones. Placing starts a new block, taking its phase from nearby rack blocks.
 * Using a rack item on an existing block instead sets the next free bit, which DroneRackCells.next
 * picks from the open and occupied sides and the racks of neighbouring blocks. After placement, a
 * scheduled tick realigns the phase to neighbours and trims racks and drones that no longer fit.
 * Right-clicks add or remove drones, drops split into loaded and empty rack items, and outlines
 * come from a table built once.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.jumper.DroneRackCells;
import io.github.branelia.lantea.item.DroneRackItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Drone racks, several per block.
 *
 * <p>The block holds one layout ({@link #PHASE}, see {@link DroneRackCells}),
 * a bitmask of which racks exist, and how many of them are loaded with a
 * drone.  Right-click with a drone lays one; right-click with an empty main
 * hand takes one back.
 */
public class DroneRackBlock extends Block {

	public static final DirectionProperty   FACING = BlockStateProperties.HORIZONTAL_FACING;
	/** Layout id, see {@link DroneRackCells}. */
	public static final IntegerProperty     PHASE  = IntegerProperty.create("phase", 0, 2);
	/** Bitmask of existing racks. */
	public static final IntegerProperty     RACKS  = IntegerProperty.create("racks", 1, (1 << DroneRackCells.MOST) - 1);
	/** Loaded drones. */
	public static final IntegerProperty     DRONES = IntegerProperty.create("drones", 0, DroneRackCells.MOST);

	/** Shape per layout/bitmask/axis, spanning the racks that fit the layout. */
	private static final VoxelShape[][][] SHAPES = new VoxelShape[DroneRackCells.PERIOD][1 << DroneRackCells.MOST][2];

	static {
		for (int phase = 0; phase < DroneRackCells.PERIOD; phase++) {
			for (int mask = 1; mask < 1 << DroneRackCells.MOST; mask++) {
				// Bits outside the layout are dropped, and an empty result falls back to mask 1 so
				// span always gets at least one rack.
				int existing = mask & DroneRackCells.all(phase);
				double[] span = DroneRackCells.span(phase, existing == 0 ? 1 : existing);
				// Span is in block fractions and is scaled to pixels; y2 stays at least one pixel
				// above y1 so the box is never flat, for example a span of 0.25 to 0.25 gives y1 =
				// 4 and y2 = 5.
				double y1 = span[0] * 16.0, y2 = Math.max(span[1] * 16.0, y1 + 1.0);
				// 14px wide, centered across the facing axis
				SHAPES[phase][mask][0] = box(0.0, y1, 1.0, 16.0, y2, 15.0);
				SHAPES[phase][mask][1] = box(1.0, y1, 0.0, 15.0, y2, 16.0);
			}
		}
	}

	public DroneRackBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any()
				.setValue(FACING, Direction.NORTH)
				.setValue(PHASE, 0)
				.setValue(RACKS, 1)
				.setValue(DRONES, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, PHASE, RACKS, DRONES);
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return simpleCodec(DroneRackBlock::new);
	}

	// ---------------------------------------------------------------
	// Placement
	// ---------------------------------------------------------------

	/** Another rack item can be placed into this block while it has a free rack spot. */
	@Override
	protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
		// && binds tighter than ||, so the default replace rule still applies; the rack merge
		// needs no sneak, a rack item and a free index from next.
		return !context.isSecondaryUseActive()
				&& context.getItemInHand().getItem() instanceof DroneRackItem
				&& next(context.getLevel(), context.getClickedPos(), state) >= 0
				|| super.canBeReplaced(state, context);
	}

	/** The rack index the next rack should take, or a negative value if there is none left. */
	public static int next(BlockGetter level, BlockPos pos, BlockState state) {
		return next(level, pos, state, state.getValue(RACKS));
	}

	/**
	 * The explicit mask lets getStateForPlacement ask for a fresh block with mask 0. The first
	 * predicate treats air, replaceable blocks and rack blocks as open; the second reports sides
	 * that hold a rack block.
	 */
	private static int next(BlockGetter level, BlockPos pos, BlockState state, int exist) {
		return DroneRackCells.next(state.getValue(PHASE), exist,
				side -> {
					BlockState there = level.getBlockState(beside(pos, state, side));
					return there.isAir() || there.canBeReplaced()
							|| there.getBlock() instanceof DroneRackBlock;
				},
				side -> level.getBlockState(beside(pos, state, side)).getBlock() instanceof DroneRackBlock,
				near(level, pos, state.getValue(FACING)));
	}

	/**
	 * Every existing rack of same-facing rack blocks in the surrounding 3x3
	 * (across and up), in this block's units.
	 */
	private static List<double[]> near(BlockGetter level, BlockPos pos, Direction facing) {
		Direction right = facing.getClockWise();
		List<double[]> near = new ArrayList<>();
		for (int across = -1; across <= 1; across++) for (int up = -1; up <= 1; up++) {
			if (across == 0 && up == 0) continue;
			// Positive across is toward the clockwise side of facing; only rack blocks with the
			// same facing are counted.
			BlockState there = level.getBlockState(pos.relative(right, across).above(up));
			if (!(there.getBlock() instanceof DroneRackBlock) || there.getValue(FACING) != facing) continue;
			List<DroneRackCells.Cell> cells = DroneRackCells.cells(there.getValue(PHASE));
			int exist = there.getValue(RACKS);
			for (int i = 0; i < cells.size(); i++) {
				// Neighbour cells are shifted into this block's frame; a cell at x 0.5, y 0.25 in
				// the block one step clockwise and one up becomes x -0.5, y 1.25.
				if ((exist & (1 << i)) != 0) near.add(new double[] { cells.get(i).x() - across, cells.get(i).y() + up });
			}
		}
		return near;
	}

	private static BlockPos beside(BlockPos pos, BlockState state, DroneRackCells.Side side) {
		return switch (side) {
			// The clockwise neighbour is treated as LEFT; any side other than LEFT or UP means the
			// block below.
			case LEFT -> pos.relative(state.getValue(FACING).getClockWise());
			case UP   -> pos.above();
			default   -> pos.below();
		};
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// A loaded rack item also adds one drone.
		boolean loaded = context.getItemInHand().is(LanteaItems.LOADED_DRONE_RACK.get());
		BlockPos pos = context.getClickedPos();
		BlockState existing = context.getLevel().getBlockState(pos);

		if (existing.is(this)) {
			// adding a rack to this block
			int free = next(context.getLevel(), pos, existing);
			// Returning null cancels the placement when no rack index is free.
			if (free < 0) return null;
			int exist = existing.getValue(RACKS) | (1 << free);
			// The drone count is capped at the new rack count, so a loaded item on a block whose
			// racks are all full adds a rack but no extra drone.
			return existing.setValue(RACKS, exist)
					.setValue(DRONES, Math.min(DroneRackCells.count(exist), existing.getValue(DRONES) + (loaded ? 1 : 0)));
		}

		// The rack faces back toward the placing player.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockState fresh = defaultBlockState()
				.setValue(FACING, facing)
				.setValue(PHASE, phase(context.getLevel(), pos, facing, 0))
				.setValue(DRONES, loaded ? 1 : 0);
		// A fresh block asks next with an empty mask, and a negative answer falls back to index 0;
		// for example, next = 2 gives RACKS = 4.
		return fresh.setValue(RACKS, 1 << Math.max(0, next(context.getLevel(), pos, fresh, 0)));
	}

	/**
	 * The layout for this position, taken from a rack block below, above, or
	 * beside it with the same facing; {@code alone} when there is none.
	 */
	private static int phase(BlockGetter level, BlockPos pos, Direction facing, int alone) {
		// The search order is below, above, then sideways at the same height, one lower and one
		// higher, clockwise before counter-clockwise; the first match wins. Vertical neighbours
		// count whatever their facing, sideways ones only with the same facing, and the offset
		// passed is +1 from below, -1 from above and -dy from the side.
		BlockState below = level.getBlockState(pos.below());
		if (below.getBlock() instanceof DroneRackBlock) return DroneRackCells.phase(below.getValue(PHASE), 1);
		BlockState above = level.getBlockState(pos.above());
		if (above.getBlock() instanceof DroneRackBlock) return DroneRackCells.phase(above.getValue(PHASE), -1);

		Direction right = facing.getClockWise();
		for (int dy : new int[] { 0, -1, 1 }) for (int dx : new int[] { 1, -1 }) {
			BlockState side = level.getBlockState(pos.relative(right, dx).above(dy));
			if (side.getBlock() instanceof DroneRackBlock && side.getValue(FACING) == facing)
				return DroneRackCells.phase(side.getValue(PHASE), -dy);
		}
		return alone;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
		// Only the server schedules, and only when the state would change; the tick one game tick
		// later applies the same fitted state.
		if (!level.isClientSide && !fitted(state, level, pos).equals(state))
			level.scheduleTick(pos, this, 1);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// realign the layout and drop the racks and drones that do not fit it
		BlockState fitted = fitted(state, level, pos);
		if (!fitted.equals(state)) level.setBlock(pos, fitted, Block.UPDATE_ALL);
	}

	private static BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
		// Without a neighbour, the block keeps its current phase.
		int phase = phase(level, pos, state.getValue(FACING), state.getValue(PHASE));
		int exist = state.getValue(RACKS) & DroneRackCells.all(phase);
		// When no rack survives the new layout, rack 0 is kept, so the mask stays in the
		// property's range.
		if (exist == 0) exist = 1;
		return state.setValue(PHASE, phase).setValue(RACKS, exist)
				.setValue(DRONES, Math.min(state.getValue(DRONES), DroneRackCells.count(exist)));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is done as the rotation the mirror gives for the current facing.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	// ---------------------------------------------------------------
	// Interaction
	// ---------------------------------------------------------------

	@Override
	protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		int drones = state.getValue(DRONES);
		boolean lay = held.is(LanteaItems.DRONE.get());
		// Taking needs an empty main hand and at least one drone, while laying works from either
		// hand.
		boolean take = held.isEmpty() && hand == InteractionHand.MAIN_HAND && drones > 0;
		if (!lay && !take) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		// The client only reports success; the count changes on the server and reaches clients
		// through setBlock.
		if (level.isClientSide) return ItemInteractionResult.SUCCESS;

		// Capacity is the number of set rack bits, not MOST.
		int capacity = DroneRackCells.count(state.getValue(RACKS));
		if (lay && drones >= capacity) {
			player.displayClientMessage(Component.translatable("lantea.drone_rack.full"), true);
			// CONSUME stops further handling, so a full rack does not pass the click on.
			return ItemInteractionResult.CONSUME;
		}

		if (lay) {
			drones++;
			held.consume(1, player);
			level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM,
					SoundSource.BLOCKS, 1.0f, 0.8f);
		} else {
			drones--;
			give(player, new ItemStack(
					LanteaItems.DRONE.get()));
			level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM,
					SoundSource.BLOCKS, 1.0f, 0.8f);
		}
		// UPDATE_ALL notifies neighbours and sends the new count to clients.
		level.setBlock(pos, state.setValue(DRONES, drones), Block.UPDATE_ALL);
		player.displayClientMessage(Component.translatable("lantea.drone_rack.drones", drones, capacity), true);
		return ItemInteractionResult.CONSUME;
	}

	/** Prefers a stack with room, then an empty slot other than the selected one, then any place left. */
	private static void give(Player player, ItemStack drone) {
		Inventory inv = player.getInventory();
		// An existing stack with room wins; the loop only runs while no slot has been found, and
		// it skips the selected hotbar slot.
		int slot = inv.getSlotWithRemainingSpace(drone);
		for (int i = 0; slot < 0 && i < inv.items.size(); i++)
			if (i != inv.selected && inv.items.get(i).isEmpty()) slot = i;
		// If no slot is found or adding to it fails, the drone goes back through the inventory's
		// own fallback.
		if (slot < 0 || !inv.add(slot, drone)) inv.placeItemBackInInventory(drone);
	}

	/** Is there a rack block next to {@code pos} with a rack reaching into it? */
	public static boolean reachesInto(BlockGetter level, BlockPos pos) {
		for (Direction side : Direction.values()) {
			BlockState state = level.getBlockState(pos.relative(side));
			if (!(state.getBlock() instanceof DroneRackBlock)) continue;
			// This picks the neighbour's side that points back at pos: a rack below reaches UP, a
			// rack above reaches DOWN, and a horizontal neighbour counts only when its clockwise
			// side, its LEFT, faces pos; other horizontal neighbours are skipped.
			DroneRackCells.Side to = side == Direction.DOWN ? DroneRackCells.Side.UP
					: side == Direction.UP ? DroneRackCells.Side.DOWN
					: state.getValue(FACING).getClockWise() == side.getOpposite()
							? DroneRackCells.Side.LEFT : null;
			if (to == null) continue;
			if (DroneRackCells.reaches(state.getValue(PHASE), state.getValue(RACKS), to)) return true;
		}
		return false;
	}

	// ---------------------------------------------------------------
	// Drops, shapes
	// ---------------------------------------------------------------

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// Drops come from the state, not from a loot table; for example, 3 racks with 2 drones
		// drop 2 loaded racks and 1 empty rack.
		int exist = DroneRackCells.count(state.getValue(RACKS));
		int loaded = Math.min(state.getValue(DRONES), exist);
		List<ItemStack> drops = new ArrayList<>();
		if (loaded > 0) drops.add(new ItemStack(
				LanteaItems.LOADED_DRONE_RACK.get(), loaded));
		if (exist > loaded) drops.add(new ItemStack(
				LanteaItems.DRONE_RACK.get(), exist - loaded));
		return drops;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Index 1 is read for east or west facing.
		return SHAPES[state.getValue(PHASE)][state.getValue(RACKS)][state.getValue(FACING).getAxis() == Direction.Axis.X ? 1 : 0];
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
		return 1.0f;
	}
}
