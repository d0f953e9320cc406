package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.transit.HorizonShape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible barrier block on a gate's horizon, held up while the gate's shield
 * is up and removed otherwise.
 */
public class GateShieldBlock extends Block {

	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

	/** How often a held-up block re-checks itself. */
	private static final int CHECK_TICKS = 40;

	/** Thin collision slabs in the gate's plane. */
	private static final VoxelShape ALONG_X = Shapes.box(0, 0, 0.44, 1, 1, 0.56);
	private static final VoxelShape ALONG_Z = Shapes.box(0.44, 0, 0, 0.56, 1, 1);

	public GateShieldBlock(final Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends Block> codec() { return simpleCodec(GateShieldBlock::new); }

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

	/** Wall-facing: along X when the gate looks along Z, along Z when it looks along X. */
	@Override
	protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		return state.getValue(FACING).getAxis() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
	}

	/** No outline shape, unlike the collision shape. */
	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
		// An empty outline shape also means the block cannot be targeted by the player.
		return Shapes.empty();
	}

	@Override
	protected RenderShape getRenderShape(final BlockState state) { return RenderShape.INVISIBLE; }

	@Override
	protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) { return true; }

	/** Starts the periodic check. */
	@Override
	protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState old, final boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		// Each tick reschedules only while a gate holds the block, so the chain ends when the
		// block turns to air.
		level.scheduleTick(pos, this, CHECK_TICKS);
	}

	/** Stays while a gate still holds it up, otherwise turns to air. */
	@Override
	protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
		final var facing = state.getValue(FACING);
		if (this.heldUp(level, pos, facing)) level.scheduleTick(pos, this, CHECK_TICKS);
		else level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}

	/**
	 * Whether some controller facing the same way, with its structure assembled and
	 * holding, has this block among its horizon cells.
	 */
	private boolean	heldUp(final Level level, final BlockPos pos, final Direction facing) {
		for (final var cell : HorizonShape.MILKY_WAY.coveredCells()) {
			// Each covered cell is undone to find its controller. With across 2, up 3 and facing
			// north, the clockwise side is east, so the controller is 2 blocks west and 3 below.
			final var controller = pos.relative(facing.getClockWise(), -cell.across()).below(cell.up());
			// The controller must face the same way as this block and have its structure
			// assembled, and holds decides the rest. Any one such gate is enough.
			if (level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate && gate.facing() == facing && gate.structureAssembled() && this.holds(gate))
				return true;
		}
		return false;
	}

	/** The gate state that decides holding: here, whether the shield is up. */
	protected boolean holds(final StargateControllerBlockEntity gate) { return gate.shieldUp(); }

}
