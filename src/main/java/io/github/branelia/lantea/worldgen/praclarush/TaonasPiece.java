/*
 * Builds the Taonas base from a TaonasLayout made from a constant seed and kept in a static field
 * shared by all pieces. Placing a chunk walks every layout cell inside that chunk's box and picks
 * a block from the cell's kind and whatever already stands there. It then stands the fixtures: the
 * control chair with a part-charged module, the location plate in an item frame, the ZPM hub with
 * a spent module, and two jumper pads. Each fixture step checks the chunk box itself and skips
 * what lies outside it. Only the origin is saved, since the cells come from the shared layout.
 */
package io.github.branelia.lantea.worldgen.praclarush;

import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.block.DroneRackBlock;
import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.block.ZpmHubBaseBlock;
import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chair.OutpostModule;
import io.github.branelia.lantea.core.jumper.DroneRackCells;
import io.github.branelia.lantea.core.praclarush.TaonasLayout;
import io.github.branelia.lantea.core.praclarush.TaonasLayout.Cell;
import io.github.branelia.lantea.core.praclarush.TaonasLayout.Kind;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The Taonas base on Praclarush, built from a fixed {@link TaonasLayout}, with the
 * control chair, the location plate, the ZPM hub and the jumper pads placed in it.
 */
public final class TaonasPiece extends StructurePiece {

    /**
     * Constant seed for the single shared layout, so every piece builds from the same one.
     */
    private static final long SEED = 7997349L;

	/** Built on first use and shared by every piece. */
	private static volatile TaonasLayout layout;

	/**
	 * Block that every layout cell and fixture position is offset from.
	 */
	private final BlockPos origin;

	TaonasPiece(BlockPos origin) {
		// Computing the box calls layout(), so the layout is built no later than the first piece.
		super(LanteaStructures.PRACLARUSH_TAONAS_PIECE.get(), 0, bounds(origin));
		this.origin = origin;
	}

	public TaonasPiece(CompoundTag tag) {
		super(LanteaStructures.PRACLARUSH_TAONAS_PIECE.get(), tag);
		this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
	}

	/**
	 * Reads the volatile field once into a local, so the null check and the return use the same
	 * reference; a reader that finds null builds the layout and publishes it.
	 */
	private static TaonasLayout layout() {
		TaonasLayout built = layout;
		if (built == null) {
			built = TaonasLayout.build(SEED);
			layout = built;
		}
		return built;
	}

	private static BoundingBox bounds(BlockPos origin) {
		// Six offsets from the origin in BoundingBox order: min x, y, z, then max x, y, z.
		int[] box = layout().bounds();
		return new BoundingBox(
				origin.getX() + box[0], origin.getY() + box[1], origin.getZ() + box[2],
				origin.getX() + box[3], origin.getY() + box[4], origin.getZ() + box[5]);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putInt("OriginX", origin.getX());
		tag.putInt("OriginY", origin.getY());
		tag.putInt("OriginZ", origin.getZ());
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
			RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
		// Cells are visited in map order; cells outside this chunk are left to the chunks that
		// hold them.
		Map<Cell, Kind> blocks = layout().blocks();
		for (Map.Entry<Cell, Kind> entry : blocks.entrySet()) {
			Cell cell = entry.getKey();
			BlockPos pos = origin.offset(cell.x(), cell.y(), cell.z());
			if (!chunkBox.isInside(pos)) {
				continue;
			}
			Kind kind = entry.getValue();
			// Air cells are carved whatever stands there.
			if (kind == Kind.AIR) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
				continue;
			}
			// Fill only plugs cells that are open (air or fluid); rock only goes into
			// open cells, and other kinds go into open cells only where the layout allows.
			BlockState there = level.getBlockState(pos);
			// Water or lava counts as open, just like air.
			boolean open = there.isAir() || !there.getFluidState().isEmpty();
			if (kind == Kind.FILL) {
				if (open) {
					level.setBlock(pos, Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 2);
				}
				continue;
			}
			if (kind == Kind.ROCK && !open) {
				continue;
			}
			// Cells in solid ground always take their block; for example, a WALL cell in stone is
			// placed, while the same cell over water needs standsAnywhere. Rock in an open cell
			// has passed the check above but must pass this one too.
			if (open && !layout().standsAnywhere(cell, kind)) {
				continue;
			}
			// The layout map is passed along so a rack can look at the cell beneath it in the
			// layout rather than in the world.
			level.setBlock(pos, state(kind, pos, blocks, cell), 2);
		}
		// Fixtures go last so they replace any layout block that shares their position.
		seatChair(level, chunkBox);
		layPlate(level, chunkBox);
		standHub(level, chunkBox);
		layPad(level, chunkBox);
	}

	private static BlockState state(Kind kind, BlockPos pos,
			Map<Cell, Kind> blocks, Cell cell) {
		return switch (kind) {
			case AIR -> Blocks.AIR.defaultBlockState();
			// Positions whose hash is a multiple of 5 get cracked bricks.
			case ROAD -> pos.hashCode() % 5 == 0
					? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
					: Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
			// A hash that is a multiple of 3 gives basalt; any other hash gives blackstone.
			case ROCK -> Math.floorMod(pos.hashCode(), 3) == 0
					? Blocks.BASALT.defaultBlockState()
					: Blocks.BLACKSTONE.defaultBlockState();
			case EMBER -> Blocks.MAGMA_BLOCK.defaultBlockState();
			case LAVA -> Blocks.LAVA.defaultBlockState();
			case FLOOR -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
			case WALL -> Blocks.DEEPSLATE_TILES.defaultBlockState();
			case LATTICE -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
			case CEILING -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
			case PIER, MARK -> Blocks.POLISHED_BASALT.defaultBlockState()
					.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
			case MARK_GLOW -> Blocks.MAGMA_BLOCK.defaultBlockState();
			case STEP_NORTH -> step(Direction.NORTH);
			case STEP_SOUTH -> step(Direction.SOUTH);
			case STEP_EAST -> step(Direction.EAST);
			case STEP_WEST -> step(Direction.WEST);
			case PILLAR -> Blocks.POLISHED_BASALT.defaultBlockState()
					.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
			case SUPPORT, FILL -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
			// A rack standing on another rack takes the next phase.
			case RACK -> rack(blocks.get(new Cell(cell.x(), cell.y() - 1, cell.z())) == Kind.RACK,
					facing(cell));
			case RUBBLE -> rubble(pos);
		};
	}

	private static BlockState step(Direction up) {
		return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, up);
	}

	/** Which way a rack faces: south above y -17 and east of x -7, east everywhere else. */
	private static Direction facing(Cell cell) {
		// Both bounds are strict: a rack at y -10, x -3 faces south, while one at y -17 or at x -7
		// faces east.
		return cell.y() > -17 && cell.x() > -7
				? Direction.SOUTH
				: Direction.EAST;
	}

	/**
	 * A bottom rack takes phase 0 and a stacked one takes DroneRackCells.phase(0, 1); the racks
	 * value and the drone count then follow from that phase through DroneRackCells.
	 */
	private static BlockState rack(boolean onAnother, Direction facing) {
		int phase = onAnother ? DroneRackCells.phase(0, 1) : 0;
		int racks = DroneRackCells.all(phase);
		return LanteaBlocks.DRONE_RACK.get().defaultBlockState()
				.setValue(DroneRackBlock.FACING, facing)
				.setValue(DroneRackBlock.PHASE, phase)
				.setValue(DroneRackBlock.RACKS, racks)
				.setValue(DroneRackBlock.DRONES, DroneRackCells.count(racks));
	}

	/** A scatter of broken stone, picked by a hash of the position. */
	private static BlockState rubble(BlockPos pos) {
		// Multiplying the packed position by a large odd constant spreads nearby positions apart;
		// the unsigned shift keeps the high 31 bits, so the roll runs from 0 to 9.
		long mixed = pos.asLong() * -7046029254386353131L;
		int roll = (int) Math.floorMod(mixed >>> 33, 10L);
		return switch (roll) {
			case 0 -> Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
			case 1 -> Blocks.COBBLED_DEEPSLATE.defaultBlockState();
			case 2, 3, 4 -> Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
			case 5 -> Blocks.BASALT.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
			// Rolls 6 to 9 land here, so blackstone takes four rolls in ten and cracked bricks
			// three.
			default -> Blocks.BLACKSTONE.defaultBlockState();
		};
	}

	/**
	 * Places the wide control chair facing north, part by part, and loads a
	 * part-charged zero point module into it if it holds none.
	 */
	private void seatChair(WorldGenLevel level, BoundingBox box) {
		BlockState chair = LanteaBlocks.CONTROL_CHAIR.get().defaultBlockState()
				.setValue(ControlChairBlock.FACING, Direction.NORTH)
				.setValue(ControlChairBlock.WIDE, true);
		BlockPos base = at(TaonasLayout.CHAIR_MIDDLE);
		// Each part is set with its own PART value at its offset from the middle; parts outside
		// this chunk wait for their own chunk.
		for (int part = 0; part < ControlChairBlock.parts(chair); part++) {
			BlockPos pos = base.offset(ControlChairBlock.partOffset(chair, part));
			if (box.isInside(pos)) {
				level.setBlock(pos, chair.setValue(ControlChairBlock.PART, part), 2);
			}
		}
		// A module goes in only when the middle lies in this chunk, holds a chair block entity,
		// and that chair has no module yet, so running again does not add a second.
		if (!box.isInside(base) || !(level.getBlockEntity(base) instanceof ControlChairBlockEntity entity)
				|| entity.holdsModule()) {
			return;
		}
		// The two config values and one draw from a fixed-seed Random set the stored charge, so
		// the draw is the same each time a chair is filled.
		double[] entropy = LanteaConfig.praclarushZpmEntropy();
		ItemStack module = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
		ZeroPointModuleItem.setStored(module, OutpostModule.stored(
				ZeroPointModuleItem.CAPACITY, entropy[0], entropy[1], new Random(1324459L).nextDouble()));
		entity.insert(module);
	}

	/** Hangs the location plate in an item frame facing west. */
	private void layPlate(WorldGenLevel level, BoundingBox box) {
		BlockPos pos = at(TaonasLayout.PLATE_FRAME);
		if (!box.isInside(pos)) {
			return;
		}
		// The frame hangs at PLATE_FRAME, and the box check means only the chunk holding that
		// position adds it.
		ItemFrame frame = new ItemFrame(level.getLevel(), pos, Direction.WEST);
		// The frame is silenced while the plate goes in so no placing sound plays, then made
		// audible again.
		frame.setSilent(true);
		frame.setItem(new ItemStack(LanteaItems.LOCATION_PLATE.get()), false);
		frame.setSilent(false);
		level.addFreshEntity(frame);
	}

	/** Places the four-part ZPM hub facing west, with a spent module in its first slot. */
	private void standHub(WorldGenLevel level, BoundingBox box) {
		BlockPos corner = at(TaonasLayout.HUB);
		Direction facing = Direction.WEST;
		// Each of the four parts gets a base block at its offset from the corner and the hub block
		// on top, and the block above the hub is cleared to air.
		for (int part = 0; part < 4; part++) {
			BlockPos step = ZpmHubBlock.offset(facing, part);
			BlockPos base = corner.offset(step);
			if (box.isInside(base)) {
				level.setBlock(base, LanteaBlocks.ZPM_HUB_BASE.get().defaultBlockState()
						.setValue(ZpmHubBaseBlock.FACING, facing)
						.setValue(ZpmHubBaseBlock.PART, part), 2);
			}
			BlockPos hub = base.above();
			if (box.isInside(hub)) {
				level.setBlock(hub, LanteaBlocks.ZPM_HUB.get().defaultBlockState()
						.setValue(ZpmHubBlock.FACING, facing)
						.setValue(ZpmHubBlock.PART, part), 2);
				level.setBlock(hub.above(), Blocks.AIR.defaultBlockState(), 2);
			}
		}
		// The module holder sits above the corner; a spent module, stored 0, goes into slot 0 only
		// if that slot is empty.
		BlockPos holder = corner.above();
		if (!box.isInside(holder) || !(level.getBlockEntity(holder) instanceof ZpmHubBlockEntity hub)
				|| !hub.module(0).isEmpty()) {
			return;
		}
		ItemStack spent = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
		ZeroPointModuleItem.setStored(spent, 0L);
		hub.insert(0, spent);
	}

	/** Places both jumper pads facing east. */
	private void layPad(WorldGenLevel level, BoundingBox box) {
		// Both pads face east, and each is placed only by the chunk whose box holds it.
		for (Cell cell : new Cell[]{TaonasLayout.PAD_ONE, TaonasLayout.PAD_TWO}) {
			BlockPos pos = at(cell);
			if (!box.isInside(pos)) {
				continue;
			}
			level.setBlock(pos, LanteaBlocks.LANTEAN_JUMPER_PAD.get().defaultBlockState()
					.setValue(JumperPadBlock.FACING, Direction.EAST), 2);
		}
	}

	/**
	 * Turns a layout cell into a world position relative to the origin.
	 */
	private BlockPos at(Cell cell) {
		return origin.offset(cell.x(), cell.y(), cell.z());
	}

}
