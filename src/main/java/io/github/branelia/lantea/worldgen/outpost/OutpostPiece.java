/*
 * Writes an ancient outpost into the world chunk by chunk. Only the origin and shaft top are
 * saved; the OutpostLayout is rebuilt from the shaft top and a seed derived from the origin, so
 * the bounds fixed at construction and the blocks placed later come from the same layout. Each
 * postProcess call lays an ice and snow cap around the shaft, then writes the layout blocks inside
 * the chunk, seats the control chair and hangs a scanner in an item frame, each clipped to the
 * chunk. The layout is built lazily once per piece, guarded by a volatile field with
 * double-checked locking.
 */
package io.github.branelia.lantea.worldgen.outpost;

import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.block.DroneLaunchPadBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chair.OutpostModule;
import io.github.branelia.lantea.core.outpost.OutpostLayout;
import io.github.branelia.lantea.core.site.Footprint;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaStructures;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The ancient outpost. {@link OutpostLayout} says where everything stands;
 * this is the part that writes the world.
 *
 * <p>The piece remembers only the origin and the shaft top, and rebuilds the
 * layout from the position-derived seed when it is placed.
 */
public final class OutpostPiece extends StructurePiece {
  /** Peak height of the ice cap around the shaft. */
  public static final int CAP_HEIGHT = 3;

  /** Radius of the ice cap around the shaft, in blocks. */
  private static final int CAP_RADIUS = 14;

  /** Headroom above the shaft top included in the bounds. */
  private static final int SLOPE_ALLOWANCE = 24;

  /** Horizontal footprint of an outpost at the origin, with a margin. */
  public static final Footprint FOOTPRINT = footprint();

  /**
   * Shared by the cap builder and by state(), so cap ice and layout ice are the same block state.
   */
  private static final BlockState ICE = Blocks.PACKED_ICE.defaultBlockState();
  private static final BlockState SNOW = Blocks.SNOW_BLOCK.defaultBlockState();

  private final BlockPos origin;
  /** Height of the shaft top above the origin. */
  private final int shaftTop;

  /**
   * Null until the first layout() call and not saved; it is rebuilt from shaftTop and the origin
   * seed.
   */
  private volatile OutpostLayout layout;

  /**
   * Building the bounds here builds a throwaway layout from the same seed that layout() uses
   * later.
   */
  OutpostPiece(BlockPos origin, int shaftTop) {
    super(
        LanteaStructures.OUTPOST_PIECE.get(),
        0,
        bounds(origin, shaftTop));
    this.origin = origin;
    this.shaftTop = shaftTop;
  }

  /**
   * Restores the two saved values; the layout stays unbuilt until postProcess first needs it.
   */
  public OutpostPiece(CompoundTag tag) {
    super(LanteaStructures.OUTPOST_PIECE.get(), tag);
    origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    shaftTop = tag.getInt("ShaftTop");
  }

  /**
   * The layout's bounds widened to cover the ice cap around the shaft, with
   * headroom above the shaft top.
   */
  private static BoundingBox bounds(BlockPos origin, int shaftTop) {
    // Going by its use, the array holds min x, y, z then max x, y, z; the deck's top is replaced
    // by shaftTop plus the headroom. Horizontally each side grows to reach the cap, so a deck min
    // x of -9 with the shaft at x 0 becomes -14.
    int[] deck = OutpostLayout.build(shaftTop, seed(origin)).bounds();
    OutpostLayout.Cell shaft = OutpostLayout.shaft();
    return new BoundingBox(
        origin.getX() + Math.min(deck[0], shaft.x() - CAP_RADIUS),
        origin.getY() + deck[1],
        origin.getZ() + Math.min(deck[2], shaft.z() - CAP_RADIUS),
        origin.getX() + Math.max(deck[3], shaft.x() + CAP_RADIUS),
        origin.getY() + shaftTop + SLOPE_ALLOWANCE,
        origin.getZ() + Math.max(deck[5], shaft.z() + CAP_RADIUS));
  }

  /** The bounds of an outpost at the origin, projected to the ground and grown by a margin. */
  private static Footprint footprint() {
    // Uses the zero origin, whose packed long is 0 and so gives seed 0, with a shaft top of 11;
    // only the x and z extent is kept, grown by 8.
    BoundingBox box = bounds(BlockPos.ZERO, 11);
    return new Footprint(box.minX(), box.minZ(), box.maxX(), box.maxZ()).grow(8);
  }

  private static long seed(BlockPos origin) {
    // The same origin gives the same seed; the multiply wraps silently on overflow.
    return origin.asLong() * 0x9E37_79B9_7F4A_7C15L;
  }

  /**
   * Reads the volatile field once into a local, and only on null takes the lock and checks again,
   * so racing threads build the layout once and all return the same instance.
   */
  private OutpostLayout layout() {
    OutpostLayout built = layout;
    if (built == null) {
      synchronized (this) {
        built = layout;
        if (built == null) {
          built = OutpostLayout.build(shaftTop, seed(origin));
          layout = built;
        }
      }
    }
    return built;
  }

  @Override
  protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
    tag.putInt("OriginX", origin.getX());
    tag.putInt("OriginY", origin.getY());
    tag.putInt("OriginZ", origin.getZ());
    // The layout is not written, since origin and shaft top are enough to rebuild it.
    tag.putInt("ShaftTop", shaftTop);
  }

  @Override
  public void postProcess(
      WorldGenLevel level,
      StructureManager structures,
      ChunkGenerator generator,
      RandomSource random,
      BoundingBox chunk,
      ChunkPos chunkPos,
      BlockPos pivot) {
    // Ice cap first, then the layout over it.
    buildCap(level, chunk);

    // Layout blocks overwrite any cap blocks they overlap, because the cap is placed first; cells
    // outside this chunk are skipped.
    for (var entry : layout().blocks().entrySet()) {
      OutpostLayout.Cell cell = entry.getKey();
      BlockPos pos = origin.offset(cell.x(), cell.y(), cell.z());
      if (chunk.isInside(pos)) level.setBlock(pos, state(entry.getValue()), Block.UPDATE_CLIENTS);
    }

    seatChair(level, chunk);
    hangScanner(level, chunk);
  }

  /**
   * Each pad kind faces one direction, clockwise from NORTH_WEST to NORTH. Any kind not listed
   * falls to the default and becomes cave air, which carves out the open space.
   */
  private static BlockState state(OutpostLayout.Kind kind) {
    return switch (kind) {
      case WALL -> LanteaBlocks.ANCIENT_WALL.get().defaultBlockState();
      case LATTICE -> LanteaBlocks.ANCIENT_LATTICE.get().defaultBlockState();
      case PILLAR -> LanteaBlocks.ANCIENT_PILLAR.get().defaultBlockState();
      case FLOOR -> LanteaBlocks.ANCIENT_FLOOR.get().defaultBlockState();
      case LIGHT -> LanteaBlocks.ANCIENT_LIGHT.get().defaultBlockState();
      case WINDOW -> Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
      case PAD_NORTH_WEST -> pad(Direction.NORTH);
      case PAD_NORTH_EAST -> pad(Direction.EAST);
      case PAD_SOUTH_EAST -> pad(Direction.SOUTH);
      case PAD_SOUTH_WEST -> pad(Direction.WEST);
      case PACKED_ICE -> ICE;
      case BLUE_ICE -> Blocks.BLUE_ICE.defaultBlockState();
      case SNOW -> SNOW;
      case LADDER -> Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH);
      default -> Blocks.CAVE_AIR.defaultBlockState();
    };
  }

  /**
   * Each generated pad starts with its DRONES property set to 4.
   */
  private static BlockState pad(Direction corner) {
    return LanteaBlocks.ANCIENT_DRONE_PAD
        .get()
        .defaultBlockState()
        .setValue(DroneLaunchPadBlock.FACING, corner)
        .setValue(DroneLaunchPadBlock.DRONES, 4);
  }

  /**
   * Height is round(3 * (1 - t*t)) with t the distance over 14. At distance 7 that is round(2.25)
   * = 2: ice at top-1, top and top+1, and snow at top+2. At distance 14 it is 0: ice at top-1 and
   * snow over the surface block.
   */
  private void buildCap(WorldGenLevel level, BoundingBox chunk) {
    OutpostLayout.Cell shaft = OutpostLayout.shaft();
    int cx = origin.getX() + shaft.x();
    int cz = origin.getZ() + shaft.z();
    for (int dx = -CAP_RADIUS; dx <= CAP_RADIUS; dx++) {
      for (int dz = -CAP_RADIUS; dz <= CAP_RADIUS; dz++) {
        double reach = Math.hypot(dx, dz);
        // Stay within the radius and leave the 5x5 core around the shaft alone.
        if (reach > CAP_RADIUS || (Math.abs(dx) <= 2 && Math.abs(dz) <= 2)) continue;
        int x = cx + dx;
        int z = cz + dz;
        // Passing the chunk's own minY makes this test x and z only.
        if (!chunk.isInside(x, chunk.minY(), z)) continue;
        // WORLD_SURFACE_WG gives the first free y above the column, so one less is its highest
        // non-air block; air or fluid there skips the column.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        BlockState ground = level.getBlockState(new BlockPos(x, top, z));
        if (ground.isAir() || !ground.getFluidState().isEmpty()) continue;
        double t = reach / CAP_RADIUS;
        int height = (int) Math.round(CAP_HEIGHT * (1 - t * t));
        set(level, chunk, x, top - 1, z, ICE);
        for (int y = 0; y <= height; y++) set(level, chunk, x, top + y, z, y == height ? SNOW : ICE);
      }
    }
  }

  /**
   * Shows nothing unless this chunk holds a part of either chair shape.
   */
  private void seatChair(WorldGenLevel level, BoundingBox chunk) {
    BlockState narrow = LanteaBlocks.CONTROL_CHAIR.get().defaultBlockState()
        .setValue(ControlChairBlock.FACING, Direction.SOUTH)
        .setValue(ControlChairBlock.WIDE, false);
    BlockState wide = narrow.setValue(ControlChairBlock.WIDE, true);
    BlockPos narrowAt = at(OutpostLayout.CHAIR_ORIGIN);
    BlockPos wideAt = at(OutpostLayout.CHAIR_MIDDLE);
    // Only chunks holding a part of either chair shape write anything.
    if (!holdsPart(chunk, narrowAt, narrow) && !holdsPart(chunk, wideAt, wide)) return;
    // What already stands decides the shape: flipping it between the chunks
    // that share it would strand half a chair each way.
    boolean narrowUp = false;
    // A part counts only if it is a control chair block that is not wide; with no such block
    // found, the wide shape at CHAIR_MIDDLE is used.
    for (int part = 0; part < ControlChairBlock.parts(narrow); part++) {
      BlockState there = level.getBlockState(narrowAt.offset(ControlChairBlock.partOffset(narrow, part)));
      narrowUp |= there.is(LanteaBlocks.CONTROL_CHAIR.get()) && !ControlChairBlock.wide(there);
    }
    BlockState shape = narrowUp ? narrow : wide;
    BlockPos anchor = narrowUp ? narrowAt : wideAt;

    // Writes each part with its PART index, skipping parts that fall in other chunks.
    for (int part = 0; part < ControlChairBlock.parts(shape); part++) {
      BlockPos pos = anchor.offset(ControlChairBlock.partOffset(shape, part));
      if (!chunk.isInside(pos)) continue;
      level.setBlock(pos, shape.setValue(ControlChairBlock.PART, part), Block.UPDATE_CLIENTS);
    }

    // Give an empty chair a zero point module whose charge is derived from the outpost seed.
    if (chunk.isInside(anchor) && level.getBlockEntity(anchor) instanceof ControlChairBlockEntity chair
        && !chair.holdsModule()) {
      // Seeded from the outpost seed, so one origin always gets the same single draw for the
      // module's charge.
      Random rng = new Random(seed(origin) ^ 0x5DEECE66DL);
      // The two config values are handed straight to OutpostModule.stored along with the capacity
      // and the draw.
      double[] e = LanteaConfig.outpostZpmEntropy();
      ItemStack shelf = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
      ZeroPointModuleItem.setStored(
          shelf,
          OutpostModule.stored(
              ZeroPointModuleItem.CAPACITY,
              e[0],
              e[1],
              rng.nextDouble()));
      // Reached only when the chair's block entity is in this chunk and holds no module, so a
      // second pass over it does not insert another.
      chair.insert(shelf);
    }
  }

  private BlockPos at(OutpostLayout.Cell cell) {
    return origin.offset(cell.x(), cell.y(), cell.z());
  }

  /**
   * True as soon as any part offset of the shape lies inside the chunk box.
   */
  private static boolean holdsPart(BoundingBox chunk, BlockPos anchor, BlockState shape) {
    for (int part = 0; part < ControlChairBlock.parts(shape); part++) {
      if (chunk.isInside(anchor.offset(ControlChairBlock.partOffset(shape, part)))) return true;
    }
    return false;
  }

  /**
   * Only the chunk holding the frame position adds the entity; silence is switched on just around
   * setItem, so placing the scanner plays no sound.
   */
  private void hangScanner(WorldGenLevel level, BoundingBox chunk) {
    OutpostLayout.Cell cell = OutpostLayout.SCANNER_FRAME;
    BlockPos pos = origin.offset(cell.x(), cell.y(), cell.z());
    if (!chunk.isInside(pos)) return;
    ItemFrame frame = new ItemFrame(level.getLevel(), pos, Direction.SOUTH);
    frame.setSilent(true);
    frame.setItem(new ItemStack(LanteaItems.ANCIENT_SCANNER.get()), false);
    frame.setSilent(false);
    level.addFreshEntity(frame);
  }

  /**
   * Writes a single block, dropping it if it falls outside this chunk's box.
   */
  private static void set(WorldGenLevel level, BoundingBox chunk, int x, int y, int z, BlockState state) {
    if (chunk.isInside(x, y, z)) level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
  }
}
