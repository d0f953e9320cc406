/*
 * Builds a camp's blocks from a fixed plan around a stored origin. Each postProcess call writes
 * only the blocks that fall inside the chunk box it is handed, so a camp spread over several
 * chunks comes out the same whichever chunk is generated first. A call works in three passes: it
 * clears the open columns and fills the ground beneath them, then writes every plan cell, then
 * grows the great firs. Block choice for flowers and petals comes from roll, a hash of position
 * alone, which stateAt shares. Only the origin and seed are saved, and the load constructor
 * restores them.
 */
package io.github.branelia.lantea.worldgen.nox;

import io.github.branelia.lantea.core.nox.CampLayout;
import io.github.branelia.lantea.core.nox.CampLayout.Cell;
import io.github.branelia.lantea.core.nox.CampLayout.Kind;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The one piece a camp is built from.
 *
 * <p>Every block sits at a fixed offset from {@link #origin}, so the piece can
 * be placed chunk by chunk. What it stores is only the origin and the seed.
 */
public final class CampPiece extends StructurePiece {

    /**
     * Looked up at step 3 of postProcess; if no configured feature is registered under this id,
     * the firs are skipped and the rest of the camp is still built.
     */
    private static final ResourceLocation GREAT_FIR =
            ResourceLocation.fromNamespaceAndPath("lantea", "nox_great_fir");
    /** How far below the origin the ground is filled. */
    private static final int FOOTING = 24;

    /**
     * Built once when the class loads and shared by every piece; keys are offsets from origin,
     * values are what goes there.
     */
    private static final Map<Cell, Kind> PLAN = CampLayout.build();

    /** Flowers a FLOWER cell picks from by its roll. */
    private static final Block[] FLOWERS = {
            Blocks.POPPY, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY, Blocks.ALLIUM,
            Blocks.AZURE_BLUET, Blocks.LILY_OF_THE_VALLEY };
    /** Tall flowers a TALL_FLOWER cell picks from by its roll. */
    private static final Block[] TALL_FLOWERS = {
            Blocks.LILAC, Blocks.ROSE_BUSH, Blocks.PEONY };

    /**
     * The camp's floor point: x and z of the recorded column, y of the ground found for it.
     */
    private final BlockPos origin;
    /**
     * The world seed, used here only to seed each fir's random source.
     */
    private final long seed;

    /**
     * Used by CampStructure; the bounding box is fixed from the origin, so the piece is offered to
     * every chunk the box touches.
     */
    CampPiece(BlockPos origin, long seed) {
        super(LanteaStructures.NOX_CAMP_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.seed = seed;
    }

    /**
     * Loads a saved piece; the four keys read here must match those written in
     * addAdditionalSaveData.
     */
    public CampPiece(CompoundTag tag) {
        super(LanteaStructures.NOX_CAMP_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.seed = tag.getLong("Seed");
    }

    /**
     * Reaches 24 blocks either side horizontally and from 24 below to 48 above the origin, so it
     * covers the 16-block clearing, the footing and the fir crowns.
     */
    private static BoundingBox bounds(BlockPos origin) {
        int reach = 24;
        return new BoundingBox(
                origin.getX() - reach, origin.getY() - FOOTING, origin.getZ() - reach,
                origin.getX() + reach, origin.getY() + 48, origin.getZ() + reach);
    }

    public BlockPos origin() {
        return origin;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
        tag.putLong("Seed", seed);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
        // 1. Clear the open columns above the floor and fill the ground beneath them.
        int reach = 16;
        // Walks the 33 by 33 square of offsets from -16 to 16 around the origin.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                // Columns the layout does not mark open are left untouched, and a column is
                // handled only by the call whose chunk box holds it, tested at the origin's
                // height.
                if (!CampLayout.open(dx, dz) || !chunk.isInside(x, origin.getY(), z)) continue;
                for (int y = origin.getY() + 1; y <= origin.getY() + 12; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                // Ground is filled after the column is cleared, so the plan pass that follows sits
                // on solid dirt.
                fillDown(level, x, z);
            }
        }

        // 2. Place what the plan names, only inside the box we were handed.
        for (Map.Entry<Cell, Kind> entry : PLAN.entrySet()) {
            Cell cell = entry.getKey();
            // Plan cells carry their own height offset, so roofs, vines and floors all come from
            // the same map.
            BlockPos pos = origin.offset(cell.x(), cell.y(), cell.z());
            // Skipping cells outside the box means each chunk writes only its own share, and no
            // block is written twice.
            if (!chunk.isInside(pos)) continue;
            set(level, pos, entry.getValue());
        }

        // 3. Grow the great firs from their configured feature.
        ConfiguredFeature<?, ?> fir = level.registryAccess()
                .registryOrThrow(Registries.CONFIGURED_FEATURE).get(GREAT_FIR);
        if (fir != null) {
            for (Cell tree : CampLayout.FIRS) {
                BlockPos trunk = origin.offset(tree.x(), 1, tree.z());
                if (chunk.isInside(trunk)) {
                    // Seeding from the world seed XOR the packed trunk position gives each fir the
                    // same shape whichever call places it.
                    fir.place(level, generator, RandomSource.create(seed ^ trunk.asLong()), trunk);
                }
            }
        }
    }

    private void set(WorldGenLevel level, BlockPos pos, Kind kind) {
        // The roll depends only on pos, so a cell gets the same flower or facing on every run.
        double roll = roll(pos);
        // A tall flower needs both halves, which state alone cannot return, so it is written here
        // as two blocks; the upper one goes directly above.
        if (kind == Kind.TALL_FLOWER) {
            Block plant = TALL_FLOWERS[(int) (roll * TALL_FLOWERS.length)];
            level.setBlock(pos, plant.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_CLIENTS);
            level.setBlock(pos.above(), plant.defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
            return;
        }
        level.setBlock(pos, state(kind, roll), Block.UPDATE_CLIENTS);
    }

    /**
     * The block state a kind becomes, given the roll of its position.
     */
    private static BlockState state(Kind kind, double roll) {
        // The switch has no default, so any Kind left out of it stops the build.
        return switch (kind) {
            // Tall flowers are written in both halves by the caller; this is the lower half of the
            // one the roll picks.
            case TALL_FLOWER -> TALL_FLOWERS[(int) (roll * TALL_FLOWERS.length)].defaultBlockState()
                    .setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER);
            case AIR -> Blocks.AIR.defaultBlockState();

            case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
            // MOSS and BED place the same block.
            case MOSS, BED -> Blocks.MOSS_BLOCK.defaultBlockState();
            case PATH -> Blocks.COARSE_DIRT.defaultBlockState();
            case ROOTED -> Blocks.ROOTED_DIRT.defaultBlockState();

            case WALL -> Blocks.MANGROVE_ROOTS.defaultBlockState();

            case THATCH -> Blocks.BAMBOO_MOSAIC.defaultBlockState();
            // Roof stairs are hung facing away from the side they sit on.
            case THATCH_NORTH -> thatch(Direction.NORTH);
            case THATCH_EAST -> thatch(Direction.EAST);
            case THATCH_SOUTH -> thatch(Direction.SOUTH);
            case THATCH_WEST -> thatch(Direction.WEST);
            case THATCH_TOP -> Blocks.HAY_BLOCK.defaultBlockState();
            case RIDGE -> Blocks.SPRUCE_LOG.defaultBlockState();

            case GLOW_BERRIES -> Blocks.CAVE_VINES.defaultBlockState()
                    .setValue(CaveVines.BERRIES, Boolean.TRUE);

            case SLEEP -> Blocks.MOSS_CARPET.defaultBlockState();

            // The facing index is roll times 4 truncated, from 0 to 3; a roll of 0.6 gives 2.
            case PETALS -> Blocks.PINK_PETALS.defaultBlockState()
                    .setValue(PinkPetalsBlock.AMOUNT, 4)
                    .setValue(PinkPetalsBlock.FACING, Direction.from2DDataValue((int) (roll * 4)));

            case POST, TABLE_LEG -> Blocks.SPRUCE_FENCE.defaultBlockState();
            case BLOSSOM -> Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.PERSISTENT, Boolean.TRUE);
            case FIRE -> Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, Boolean.TRUE);
            case LOG_X -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            case LOG_Z -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
            case TABLE_TOP -> Blocks.SPRUCE_SLAB.defaultBlockState();
            case BASKET -> Blocks.COMPOSTER.defaultBlockState().setValue(ComposterBlock.LEVEL, 6);
            case MELON -> Blocks.MELON.defaultBlockState();
            case PUMPKIN -> Blocks.PUMPKIN.defaultBlockState();
            case BERRIES -> Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(SweetBerryBushBlock.AGE, 3);
            case FERN -> Blocks.FERN.defaultBlockState();
            // The index is roll times 6 truncated; a roll of 0.5 gives 3, ALLIUM, and since roll
            // stays below 1 the index is at most 5.
            case FLOWER -> FLOWERS[(int) (roll * FLOWERS.length)].defaultBlockState();

            case WALL_MUD -> Blocks.MUDDY_MANGROVE_ROOTS.defaultBlockState();
            case WALL_MOSS -> Blocks.MOSS_BLOCK.defaultBlockState();

            case BARK -> Blocks.SPRUCE_WOOD.defaultBlockState();
            case DOOR_POST -> Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
            case THRESHOLD -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case HANGING -> Blocks.HANGING_ROOTS.defaultBlockState();

            case VINE_NORTH -> Blocks.VINE.defaultBlockState().setValue(VineBlock.NORTH, Boolean.TRUE);
            case VINE_EAST -> Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, Boolean.TRUE);
            case VINE_SOUTH -> Blocks.VINE.defaultBlockState().setValue(VineBlock.SOUTH, Boolean.TRUE);
            case VINE_WEST -> Blocks.VINE.defaultBlockState().setValue(VineBlock.WEST, Boolean.TRUE);

            case BROWN_MUSHROOM -> Blocks.BROWN_MUSHROOM.defaultBlockState();
            case RED_MUSHROOM -> Blocks.RED_MUSHROOM.defaultBlockState();

            case PODZOL -> Blocks.PODZOL.defaultBlockState();

            case BAND -> Blocks.BAMBOO_PLANKS.defaultBlockState();
            case BAND_NORTH -> band(Direction.NORTH);
            case BAND_EAST -> band(Direction.EAST);
            case BAND_SOUTH -> band(Direction.SOUTH);
            case BAND_WEST -> band(Direction.WEST);
            case LIP -> Blocks.BAMBOO_MOSAIC_SLAB.defaultBlockState();
        };
    }

    /**
     * The state a kind takes at a position, using the same roll as placement.
     */
    public static BlockState stateAt(Kind kind, BlockPos pos) {
        // Gives other code the exact state placement writes at pos; for TALL_FLOWER that is only
        // the lower half.
        return state(kind, roll(pos));
    }

    /** Bamboo stairs facing away from the given side. */
    private static BlockState band(Direction seat) {
        // Faces the opposite of seat: BAND_NORTH yields stairs facing SOUTH.
        return Blocks.BAMBOO_STAIRS.defaultBlockState().setValue(StairBlock.FACING, seat.getOpposite());
    }

    /** Bamboo mosaic stairs facing away from the given side. */
    private static BlockState thatch(Direction seat) {
        return Blocks.BAMBOO_MOSAIC_STAIRS.defaultBlockState().setValue(StairBlock.FACING, seat.getOpposite());
    }

    /**
     * Fills air, fluid and replaceable cells beneath the origin with dirt,
     * down to the first solid block or {@link #FOOTING} blocks.
     */
    private void fillDown(WorldGenLevel level, int x, int z) {
        // Checks at most 23 cells, from one below the origin down to FOOTING minus one below; with
        // origin y 70 that is 69 down to 47.
        for (int y = origin.getY() - 1; y > origin.getY() - FOOTING; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(pos);
            // Water, lava and replaceable plants count as gaps, so a camp over a pond gets dirt
            // rather than a floating floor.
            if (below.isAir() || !below.getFluidState().isEmpty() || below.canBeReplaced()) {
                level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
                continue;
            }
            // The first cell that stays is taken as ground, and nothing beneath it is changed.
            break;
        }
    }

    /** A stable 0..1 hash of a position. */
    private static double roll(BlockPos pos) {
        // Multiplication binds tighter than XOR, so the three scaled coordinates are XORed
        // together; overflow wraps, which keeps the result deterministic.
        long h = pos.getX() * 3129871L ^ pos.getZ() * 116129781L ^ pos.getY() * -7046029254386353131L;
        h = h * h * 42317861L + h * 11L;
        // floorMod keeps the value from 0 to 9999 even for negative h, so the result runs from 0.0
        // to 0.9999; at position 0,0,0 h is 0 and the roll is 0.0.
        return (Math.floorMod(h >> 16, 10000)) / 10000.0;
    }
}
