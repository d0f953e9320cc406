package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.energy.ReactorLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The reactor's output port. {@code OUT} names the horizontal side it faces, and {@code SOCKET}
 * records how wide the face of the block in front of it is, re-measured whenever a neighbour
 * changes while the reactor is formed.
 */
public class NaquadahReactorOutputBlock extends NaquadahReactorBlock {
  /** The open face — one of the four horizontals. */
  public static final DirectionProperty OUT = DirectionProperty.create("out", Direction.Plane.HORIZONTAL);

  /** The socket size measured from the facing neighbour's face, 0-7. */
  public static final IntegerProperty SOCKET = IntegerProperty.create("socket", 0, 7);

  /** The socket value used by default and when the neighbour shows no face. */
  public static final int SOCKET_USUAL = 4;

  public NaquadahReactorOutputBlock(BlockBehaviour.Properties properties) {
    super(ReactorLayout.Part.OUTPUT, properties);
    // Builds on the parent's default, so FACING, FORMED and CELL keep their defaults.
    registerDefaultState(defaultBlockState().setValue(OUT, Direction.NORTH).setValue(SOCKET, SOCKET_USUAL));
  }

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    // The part is always OUTPUT, so the properties are enough to rebuild this block.
    return simpleCodec(NaquadahReactorOutputBlock::new);
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // The parent's properties must be added as well, or the parent's default state could not be
    // set.
    super.createBlockStateDefinition(builder);
    builder.add(OUT, SOCKET);
  }

  /** Re-measures the socket whenever a neighbour changes while the reactor is formed. */
  @Override
  protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
                                 BlockPos from, boolean moving) {
    super.neighborChanged(state, level, pos, neighbour, from, moving);
    // While unformed, the stored socket is left as it was.
    if (level.isClientSide || !state.getValue(FORMED))
      return;
    BlockState now = state.setValue(SOCKET, socket(level, pos, state.getValue(OUT)));
    // setValue returns the same state when the value is unchanged, so no update is sent then.
    // UPDATE_CLIENTS does not notify neighbours, which avoids a chain of updates.
    if (now != state)
      level.setBlock(pos, now, Block.UPDATE_CLIENTS);
  }

  /**
   * The socket size for the face the block in front of the port turns towards it: 0 for a
   * (nearly) full face, otherwise 2-7 from its widest extent in texels.
   */
  public static int socket(BlockGetter level, BlockPos pos, Direction out) {
    BlockPos meets = pos.relative(out);
    // The neighbour's face on the side turned towards the port.
    VoxelShape face = level.getBlockState(meets).getShape(level, meets).getFaceShape(out.getOpposite());
    if (face.isEmpty())
      return SOCKET_USUAL;
    AABB box = face.bounds();
    // Largest extent along the two axes that lie across the face.
    double across = 0;
    for (Direction.Axis axis : Direction.Axis.values())
      if (axis != out.getAxis())
        across = Math.max(across, box.max(axis) - box.min(axis));
    // Widest extent in texels, rounded up with a small tolerance for floating-point error.
    int texels = (int) Math.ceil(across * 16 - 1.0E-4);
    // Faces 15 or 16 texels wide count as full.
    if (texels >= 15)
      return 0;
    // For example, 8 texels gives (8 + 3) / 2 = 5, 1 texel gives 2, and 14 texels gives 8, which
    // is clamped to 7.
    return Math.max(2, Math.min(7, (texels + 3) / 2));
  }
}
