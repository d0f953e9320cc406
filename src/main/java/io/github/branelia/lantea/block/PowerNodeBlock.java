package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.energy.PowerNodeCells;
import io.github.branelia.lantea.core.energy.PowerNodes;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.item.PowerNodeItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.structure.StargateStructureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of a power node fitted to a gate's slot.
 *
 * <p>A node spans several cells, and each cell is its own block. Every cell stores the gate's
 * facing, the slot it belongs to, its own index and whether the node is sunk, so the whole node's
 * boxes and its controller can be found from any one of them.
 */
public class PowerNodeBlock extends Block
{
	/** The facing of the gate the node belongs to. */
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
	/** Which slot this node fills. */
	public static final IntegerProperty PLACE = IntegerProperty.create("place", 0, 2);
	/** Which cell of the node this block is. */
	public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 2);
	/** Whether the node uses its sunk layout. */
	public static final BooleanProperty SUNK = BooleanProperty.create("sunk");

	/**
	 * Keyed by every state the definition allows, so a lookup finds an entry for any state of this
	 * block.
	 */
	private final Map<BlockState, VoxelShape> outlines = new HashMap<>();
	/**
	 * The same shapes cut to the unit cube, so collision never reaches into neighbouring blocks
	 * while the outline may.
	 */
	private final Map<BlockState, VoxelShape> solids = new HashMap<>();

	public PowerNodeBlock(BlockBehaviour.Properties properties)
	{
		super(properties);
		registerDefaultState(stateDefinition.any()
			.setValue(FACING, Direction.NORTH)
			.setValue(PLACE, 0)
			.setValue(CELL, 0)
			.setValue(SUNK, false));

		// The shapes depend only on the state, so they are built once, here, and every query is a
		// lookup.
		for (BlockState state : stateDefinition.getPossibleStates())
		{
			VoxelShape outline = outline(state);
			this.outlines.put(state, outline);
			// Collision is clipped to this block's own space.
			this.solids.put(state, Shapes.join(outline, Shapes.block(), BooleanOp.AND).optimize());
		}
	}

	@Override
	protected MapCodec<? extends Block> codec()
	{
		return simpleCodec(PowerNodeBlock::new);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
	{
		builder.add(FACING, PLACE, CELL, SUNK);
	}

	private static VoxelShape outline(BlockState state)
	{
		// The index order of this list is what CELL means, both here and in controller and set.
		List<StargateStructureOffset> cells = PowerNodeCells.cells(state.getValue(PLACE), state.getValue(SUNK));
		int cell = state.getValue(CELL);
		// A cell index beyond this layout has no shape.
		if (cell >= cells.size())
			return Shapes.empty();

		// The node's boxes are laid out for a controller at the origin, then moved so they are
		// measured from this cell's own corner.
		Direction facing = state.getValue(FACING);
		// Offset of this cell from a controller at the origin; subtracting it below puts this
		// cell's own corner at the origin.
		BlockPos here = StargateStructureService.worldPosition(BlockPos.ZERO, facing, cells.get(cell));

		VoxelShape shape = Shapes.empty();
		for (AABB box : boxes(BlockPos.ZERO, facing, state.getValue(PLACE), state.getValue(SUNK)))
		{
			box = box.move(-here.getX(), -here.getY(), -here.getZ());
			shape = Shapes.joinUnoptimized(shape,
				Shapes.box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ), BooleanOp.OR);
		}
		return shape.optimize();
	}

	/**
	 * The node's whole body, in world space, for a gate at {@code controller} facing {@code
	 * facing}. Shared by the outline and collision shapes, so they cannot disagree.
	 */
	public static List<AABB> boxes(BlockPos controller, Direction facing, int place, boolean sunk)
	{
		// Local x runs clockwise of the facing and local z runs away from it, so every horizontal
		// facing is a rotation of one layout.
		Direction across = facing.getClockWise();
		Direction depth = facing.getOpposite();

		List<AABB> boxes = new ArrayList<>();
		for (double[] box : PowerNodeCells.boxes(place, sunk))
		{
			// Each array holds two corners: local min x, y, z in slots 0 to 2 and local max in
			// slots 3 to 5.
			Vec3 a = toWorld(controller, across, depth, box[0], box[1], box[2]);
			Vec3 b = toWorld(controller, across, depth, box[3], box[4], box[5]);
			// A rotation can swap which corner is smaller on an axis; AABB takes the min and max
			// of the two points, so the box stays valid.
			boxes.add(new AABB(a, b));
		}
		return boxes;
	}

	// A local (across, up, depth) point, centred on the controller block, mapped onto world axes.
	// Up is vertical either way; the other two follow the gate's facing.
	private static Vec3 toWorld(BlockPos controller, Direction across, Direction depth, double x, double y, double z)
	{
		// Rotating about the block centre keeps the unit cube in place: facing north, across is
		// east and depth is south, so local (1, 0, 0) gives u = 0.5, w = -0.5 and lands at
		// controller x + 1, z + 0.
		double u = x - 0.5;
		double w = z - 0.5;
		return new Vec3(
			controller.getX() + 0.5 + u * across.getStepX() + w * depth.getStepX(),
			controller.getY() + y,
			controller.getZ() + 0.5 + u * across.getStepZ() + w * depth.getStepZ());
	}

	/** Which blocks, in world space, a fully fitted node occupies once the controller sits at {@code controller}. */
	public static List<BlockPos> cells(BlockPos controller, Direction facing, int place, boolean sunk)
	{
		List<BlockPos> cells = new ArrayList<>();
		for (StargateStructureOffset cell : PowerNodeCells.cells(place, sunk))
			cells.add(StargateStructureService.worldPosition(controller, facing, cell));
		return cells;
	}

	/**
	 * The controller a node cell belongs to, found by subtracting the cell's own offset from its
	 * position.
	 */
	@Nullable
	public static BlockPos controller(BlockState state, BlockPos pos)
	{
		List<StargateStructureOffset> cells = PowerNodeCells.cells(state.getValue(PLACE), state.getValue(SUNK));
		int cell = state.getValue(CELL);
		// A cell index beyond this layout has no controller.
		if (cell >= cells.size())
			return null;

		// Relies on worldPosition being the controller plus this same offset, so subtracting
		// undoes what set placed.
		BlockPos offset = StargateStructureService.worldPosition(BlockPos.ZERO, state.getValue(FACING), cells.get(cell));
		return pos.subtract(offset);
	}

	/**
	 * The controller of a node cell, but only while it still says that slot is fitted. A cell
	 * without one removes itself on a random tick.
	 */
	@Nullable
	public static StargateControllerBlockEntity gate(BlockGetter level, BlockState state, BlockPos pos)
	{
		// Null when the index is out of range, the controller block entity is gone, or it no
		// longer lists this slot as fitted.
		BlockPos controller = controller(state, pos);
		return controller != null
			&& level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate
			&& gate.powerNodeFitted(state.getValue(PLACE)) ? gate : null;
	}

	/**
	 * Whether a fully fitted node could stand here: every cell is air, replaceable, or already a
	 * cell of a node in the same slot.
	 */
	public static boolean free(Level level, BlockPos controller, Direction facing, int place, boolean sunk)
	{
		for (BlockPos cell : cells(controller, facing, place, sunk))
		{
			BlockState there = level.getBlockState(cell);
			// A cell already holding this slot's node passes, so a node can be set again over
			// itself; a node in another slot blocks.
			if (!there.isAir() && !there.canBeReplaced() && !ownedBy(there, place))
				return false;
		}
		return true;
	}

	private static boolean ownedBy(BlockState state, int place)
	{
		return state.getBlock() instanceof PowerNodeBlock && state.getValue(PLACE) == place;
	}

	/**
	 * Sets the whole node, each cell with its own index, the facing, the slot and the sunk flag.
	 */
	public static void set(Level level, BlockPos controller, Direction facing, int place, boolean sunk)
	{
		List<BlockPos> cells = cells(controller, facing, place, sunk);
		// CELL is the list index, which is what lets controller recover the origin from any one
		// cell.
		for (int cell = 0; cell < cells.size(); cell++)
		{
			level.setBlock(cells.get(cell), LanteaBlocks.POWER_NODE.get().defaultBlockState()
				.setValue(FACING, facing)
				.setValue(PLACE, place)
				.setValue(CELL, cell)
				.setValue(SUNK, sunk), Block.UPDATE_ALL);
		}
	}

	/** Removes the cells of the node in this slot that are still in the world. */
	public static void clear(Level level, BlockPos controller, Direction facing, int place, boolean sunk)
	{
		for (BlockPos cell : cells(controller, facing, place, sunk))
		{
			// Only this slot's node cells are cleared; any other block left there stays. Each
			// removal runs onRemove, which reports a break while the controller still lists the
			// slot as fitted.
			if (ownedBy(level.getBlockState(cell), place))
				level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}

	/**
	 * Which node a ray striking {@code pos} at {@code hit} along {@code look} lands on: the node
	 * block itself, or, at a gate with nodes fitted, the first fitted slot whose boxes within this
	 * block the ray passes through.
	 */
	@Nullable
	public static Hit hit(Level level, BlockPos pos, Vec3 hit, Vec3 look)
	{
		BlockState state = level.getBlockState(pos);
		if (state.getBlock() instanceof PowerNodeBlock)
		{
			StargateControllerBlockEntity gate = gate(level, state, pos);
			return gate == null ? null : new Hit(gate, state.getValue(PLACE));
		}

		StargateControllerBlockEntity gate = PowerNodeItem.gateAt(level, pos);
		// Not a node cell: only a controller with at least one fitted node can yield a hit.
		if (gate == null || gate.powerNodeCount() == 0)
			return null;

		// The ray starts just short of the hit point and is followed a short way into the block.
		Vec3 from = hit.subtract(look.normalize().scale(0.01));
		Vec3 through = hit.add(look.normalize().scale(1.5));
		AABB block = new AABB(pos);

		// Slots are tried in order; the first one struck wins.
		for (int place = 0; place < PowerNodes.SLOTS; place++)
		{
			if (gate.powerNodeFitted(place))
			{
				for (AABB box : boxes(gate.getBlockPos(), gate.facing(), place, gate.sunk()))
				{
					// Each box is cut to this block first, so only the parts inside pos count;
					// intersect is only taken once the two overlap.
					if (box.intersects(block) && box.intersect(block).clip(from, through).isPresent())
						return new Hit(gate, place);
				}
			}
		}
		return null;
	}

	/** A struck node: which controller it stands for and which slot it fills. */
	public record Hit(StargateControllerBlockEntity gate, int place)
	{
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
	{
		return outlines.getOrDefault(state, Shapes.empty());
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
	{
		return solids.getOrDefault(state, Shapes.empty());
	}

	@Override
	protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos)
	{
		// No face counts as solid, so neighbours keep drawing the faces that touch it.
		return Shapes.empty();
	}

	@Override
	protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos)
	{
		// Nothing can rest on or attach to this block.
		return Shapes.empty();
	}

	@Override
	protected RenderShape getRenderShape(BlockState state)
	{
		return RenderShape.INVISIBLE;
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos)
	{
		return true;
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos)
	{
		return 1.0F;
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type)
	{
		return false;
	}

	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state)
	{
		return new ItemStack(LanteaItems.POWER_NODE.get());
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved)
	{
		// Only a change to a different block, on the server, is a break; set writing a new state
		// of this same block over an existing cell reports nothing.
		if (!state.is(newState.getBlock()) && !level.isClientSide())
		{
			StargateControllerBlockEntity gate = gate(level, state, pos);
			if (gate != null)
				gate.powerNodeBroken(state.getValue(PLACE), pos);
		}

		super.onRemove(state, level, pos, newState, moved);
	}

	@Override
	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
	{
		// A cell with no controller vouching for its slot is removed.
		if (gate(level, state, pos) == null)
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}
}
