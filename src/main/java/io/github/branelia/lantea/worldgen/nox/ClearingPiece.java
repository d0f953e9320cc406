/*
 * Builds a gate glade from code rather than from a template, one chunk at a time. For each open
 * cell of ClearingLayout in the chunk, postProcess clears the air above the floor, picks a floor
 * kind and top block, and fills the column down to solid ground. Unless the cell is kept, it may
 * then add plants, before placing fallen stones, a standing gate and a DHD. Every random choice
 * comes from roll, a pure function of world x, z and a purpose number, so each chunk gets the same
 * floor and plants however the chunks are ordered. Only origin, gate id and address are saved to
 * NBT, and the tag constructor restores them.
 */
package io.github.branelia.lantea.worldgen.nox;

import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.nox.ClearingLayout;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.StandingGate;
import io.github.branelia.lantea.worldgen.planet.PlanetDhd;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * A {@link ClearingLayout glade}, stamped as a registered structure piece: the
 * ground is generated from the layout and position hashes rather than loaded
 * from a template, with a standing gate and a DHD placed in it.
 */
public final class ClearingPiece extends StructurePiece {
  /** Both the gate and the DHD face south. */
  private static final Direction FACING = Direction.SOUTH;

  /**
   * Passed as the only element of the list given to PlanetDhd.stand.
   */
  private static final String EARTH = "lantea:earth";

  /** How far below the floor a column is filled down towards solid ground. */
  private static final int FOOTING = 24;

  private final BlockPos origin;
  private final GateId gateId;
  private final GateAddress address;

  /**
   * Used when the structure first creates the piece; the bounding box is fixed here from the
   * origin alone.
   */
  ClearingPiece(BlockPos origin, GateId gateId, GateAddress address) {
    super(
        LanteaStructures.NOX_CLEARING_PIECE.get(),
        0,
        bounds(origin));
    this.origin = origin;
    this.gateId = gateId;
    this.address = address;
  }

  /**
   * Restores a saved piece; if the stored address string makes AddressCodec.parse throw, address
   * is left null and the gate is later stood with null.
   */
  public ClearingPiece(CompoundTag tag) {
    super(LanteaStructures.NOX_CLEARING_PIECE.get(), tag);
    origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    gateId = new GateId(tag.getUUID("GateId"));
    GateAddress parsed;
    try {
      parsed = AddressCodec.parse(tag.getString("GateAddress"));
    } catch (AddressParseException e) {
      parsed = null;
    }
    address = parsed;
  }

  /** The glade plus a one-block margin, from the fill depth below to the cleared air above. */
  private static BoundingBox bounds(BlockPos origin) {
    // One more than the reach of 10 used in postProcess, giving the margin; for origin (100, 64,
    // 200) the box spans x 89..111, y 40..80, z 189..211.
    int reach = 11;
    return new BoundingBox(
        origin.getX() - reach,
        origin.getY() - FOOTING,
        origin.getZ() - reach,
        origin.getX() + reach,
        origin.getY() + 16,
        origin.getZ() + reach);
  }

  @Override
  protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
    tag.putInt("OriginX", origin.getX());
    tag.putInt("OriginY", origin.getY());
    tag.putInt("OriginZ", origin.getZ());
    tag.putUUID("GateId", gateId.value());
    // A null address writes no key, and the tag constructor then ends with a null address again.
    if (address != null) tag.putString("GateAddress", AddressCodec.format(address));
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
    // Walks the 21 by 21 square of offsets from -10 to 10, and ClearingLayout.open picks the cells
    // that belong to the glade.
    int reach = 10;
    for (int x = -reach; x <= reach; x++) {
      for (int z = -reach; z <= reach; z++) {
        if (!ClearingLayout.open(x, z)) continue;
        int wx = origin.getX() + x;
        int wz = origin.getZ() + z;
        // Only x and z really decide membership here, because the floor y is tested; each column
        // is written by the one chunk whose box contains it.
        if (!chunk.isInside(wx, origin.getY(), wz)) continue;
        // Clear the air above the floor.
        for (int y = origin.getY() + 1; y <= origin.getY() + 16; y++) {
          level.setBlock(new BlockPos(wx, y, wz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // Purpose 0 seeds the floor choice; purposes 1, 2 and 3 are used for fallen stones, growth
        // and stone variety, so the rolls for one position differ by use.
        ClearingLayout.Floor floor = ClearingLayout.floor(x, z, roll(wx, 0, wz));
        BlockState top =
            switch (floor) {
              case STONE -> stone(wx, wz);
              case MOSS -> Blocks.MOSS_BLOCK.defaultBlockState();
              case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
            };
        level.setBlock(new BlockPos(wx, origin.getY(), wz), top, Block.UPDATE_CLIENTS);
        // Fill the column below the floor down to solid ground.
        fillDown(level, wx, wz, floor == ClearingLayout.Floor.STONE ? Blocks.STONE.defaultBlockState() : Blocks.DIRT.defaultBlockState());

        // Kept cells get a floor and fill but no plants.
        if (ClearingLayout.kept(x, z)) continue;
        growth(
            level,
            new BlockPos(wx, origin.getY() + 1, wz),
            floor);
      }
    }

    // Each fallen cell becomes mossy cobblestone when its purpose-1 roll is below 0.5 and
    // otherwise a stone() pick, and the block above is cleared.
    for (ClearingLayout.Cell cell : ClearingLayout.FALLEN) {
      BlockPos pos = origin.offset(cell.x(), cell.y(), cell.z());
      if (chunk.isInside(pos)) {
        level.setBlock(
            pos,
            roll(pos.getX(), 1, pos.getZ()) < 0.5
                ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                : stone(pos.getX(), pos.getZ()),
            Block.UPDATE_CLIENTS);
        // Clear the block above the fallen stone.
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
    }

    ClearingLayout.Cell gate = ClearingLayout.GATE;
    // When the address could not be restored, null is passed in place of a StandingGate.
    StandingGate.stand(
        level, chunk, origin.offset(gate.x(), gate.y(), gate.z()), FACING,
        address == null ? null : new StandingGate(gateId, address));

    ClearingLayout.Cell dhd = ClearingLayout.DHD;
    // The same origin and gate id give the same seed on every call, so every chunk that runs this
    // agrees on the DHD's random choices.
    PlanetDhd.stand(
        level, chunk, origin.offset(dhd.x(), dhd.y(), dhd.z()), FACING,
        // Seed derived from the clearing position and the gate id.
        new UUID(origin.asLong(), gateId.value().getLeastSignificantBits()).hashCode(),
        List.of(EARTH),
        PowerCrystal.Found.NOX);
  }

  /**
   * A stone floor gets a moss carpet when its purpose-2 roll is below 0.12; other floors get a
   * two-block large fern below 0.06, a fern from 0.06 to 0.24 (a roll of 0.10 gives a fern), short
   * grass from 0.24 to 0.36, and nothing above that.
   */
  private static void growth(WorldGenLevel level, BlockPos pos, ClearingLayout.Floor floor) {
    double roll = roll(pos.getX(), 2, pos.getZ());
    if (floor == ClearingLayout.Floor.STONE) {
      if (roll < 0.12) level.setBlock(pos, Blocks.MOSS_CARPET.defaultBlockState(), Block.UPDATE_CLIENTS);
      return;
    }
    if (roll < 0.06) {
      level.setBlock(
          pos,
          Blocks.LARGE_FERN.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER),
          Block.UPDATE_CLIENTS);
      level.setBlock(
          pos.above(),
          Blocks.LARGE_FERN.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER),
          Block.UPDATE_CLIENTS);
    } else if (roll < 0.24) {
      level.setBlock(pos, Blocks.FERN.defaultBlockState(), Block.UPDATE_CLIENTS);
    } else if (roll < 0.36) {
      level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
  }

  /**
   * Mixes x, z and purpose by multiplying and XOR, squares the result with wrapping long
   * arithmetic, and takes bits from 16 upward; floorMod keeps the value in 0..9999 even when the
   * hash is negative, so the result lies in [0, 0.9999] in steps of 1/10000.
   */
  private static double roll(int x, int purpose, int z) {
    long hash = x * 3129871L ^ z * 116129781L ^ purpose * 0x9E37_79B9_7F4A_7C15L;
    hash = hash * hash * 42317861L + hash * 0xBL;
    return Math.floorMod(hash >> 16, 10_000) / 10_000.0;
  }

  /**
   * With the purpose-3 roll: mossy stone bricks below 0.40, cracked bricks from 0.40 to 0.60,
   * mossy cobblestone from 0.60 to 0.72, and plain stone bricks for the remaining 28 percent.
   */
  private static BlockState stone(int x, int z) {
    double roll = roll(x, 3, z);
    if (roll < 0.40) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    if (roll < 0.60) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    return roll < 0.72 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
  }

  /** Carries the column down until it meets solid, non-replaceable ground. */
  private void fillDown(WorldGenLevel level, int x, int z, BlockState fill) {
    // Checks at most 23 blocks, from one below the floor down to origin.y - 23; air, any fluid or
    // a replaceable block is overwritten, and the first block that is none of these stops the
    // fill.
    for (int y = origin.getY() - 1; y > origin.getY() - FOOTING; y--) {
      BlockPos pos = new BlockPos(x, y, z);
      BlockState state = level.getBlockState(pos);
      if (state.isAir() || state.getFluidState().isEmpty() == false || state.canBeReplaced()) {
        level.setBlock(pos, fill, Block.UPDATE_CLIENTS);
      } else {
        return;
      }
    }
  }
}
