package io.github.branelia.lantea.worldgen.abydos;

import io.github.branelia.lantea.core.abydos.MineLayout;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The abandoned mine, reassembled from the deterministic {@link MineLayout} one
 * chunk at a time.
 */
public final class MinePiece extends StructurePiece {

    /** How high above the origin the bounding box reaches. */
    private static final int DUNES = 40;

    /** Wall cells down to this depth below the origin are sandstone; deeper ones are stone. */
    private static final int SANDSTONE_DEPTH = 4;

    /**
     * Only the origin is saved; the layout is always rebuilt from it.
     */
    private final BlockPos origin;

    /**
     * Built on first use, not at construction. Volatile for two chunks racing to
     * build it together.
     */
    private volatile MineLayout layout;

    MinePiece(final BlockPos origin) {
        super(LanteaStructures.ABYDOS_MINE_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
    }

    public MinePiece(final CompoundTag tag) {
        super(LanteaStructures.ABYDOS_MINE_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    }

    /** The footprint, with margin -- a bounding box only gates chunks and cannot clip. */
    private static BoundingBox bounds(final BlockPos origin) {
        // Gives 19 and 15: the 17 by 13 reach of clearDunes plus 2. The box spans 26 below the
        // origin to 40 above.
        final int x = (int) Math.ceil(MineLayout.RIM_X) + 2;
        final int z = (int) Math.ceil(MineLayout.RIM_Z) + 2;
        return new BoundingBox(
                origin.getX() - x, origin.getY() + MineLayout.FLOOR - 2, origin.getZ() - z,
                origin.getX() + x, origin.getY() + DUNES, origin.getZ() + z);
    }

    /**
     * The same origin always gives the same seed, so every chunk and a reloaded piece build the
     * same layout. The multiply wraps on overflow.
     */
    private static long seed(final BlockPos origin) {
        return origin.asLong() * 0x9E3779B97F4A7C15L;
    }

    /**
     * Double-checked locking: volatile makes a finished layout visible to other threads. Two
     * chunks never build it twice at once.
     */
    private MineLayout layout() {
        MineLayout built = this.layout;
        if (built == null) {
            synchronized (this) {
                built = this.layout;
                if (built == null) {
                    this.layout = built = MineLayout.build(seed(this.origin));
                }
            }
        }
        return built;
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
    }

    @Override
    public void postProcess(
            final WorldGenLevel level, final StructureManager structures, final ChunkGenerator generator,
            final RandomSource random, final BoundingBox chunkBox, final ChunkPos chunk, final BlockPos pivot) {

        // Cut the dunes over the terrace first.
        this.clearDunes(level, chunkBox);

        for (final Map.Entry<MineLayout.Cell, MineLayout.Kind> entry : this.layout().blocks().entrySet()) {
            final MineLayout.Cell cell = entry.getKey();
            final BlockPos pos = this.origin.offset(cell.x(), cell.y(), cell.z());
            if (!chunkBox.isInside(pos)) {
                continue;
            }

            // A wall only fills air, replaceable blocks, fluids and falling blocks;
            // solid ground already there is kept.
            if (entry.getValue() == MineLayout.Kind.WALL) {
                final BlockState there = level.getBlockState(pos);
                // Sand and gravel are falling blocks, so they are replaced by wall even though
                // they are solid.
                if (!there.isAir() && !there.canBeReplaced() && there.getFluidState().isEmpty()
                        && !(there.getBlock() instanceof FallingBlock)) {
                    continue;
                }
                // Sandstone near the surface, stone deeper down.
                level.setBlock(pos, cell.y() >= -SANDSTONE_DEPTH
                        ? Blocks.SANDSTONE.defaultBlockState() : Blocks.STONE.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
                continue;
            }
            level.setBlock(pos, state(entry.getValue()), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Clears everything above the shaft-head over the terrace, up to the surface,
     * so the mine stands open.
     */
    private void clearDunes(final WorldGenLevel level, final BoundingBox chunkBox) {
        final int reachX = (int) Math.ceil(MineLayout.RIM_X);
        final int reachZ = (int) Math.ceil(MineLayout.RIM_Z);
        for (int dx = -reachX; dx <= reachX; dx++) {
            for (int dz = -reachZ; dz <= reachZ; dz++) {
                final int x = this.origin.getX() + dx;
                final int z = this.origin.getZ() + dz;
                // Only columns on the terrace and inside this chunk are cleared.
                if (MineLayout.terrace(dx, dz) < 0 || !chunkBox.isInside(x, this.origin.getY(), z)) {
                    continue;
                }
                // Clears from 13 above the origin up to the surface height; where the surface is
                // lower, nothing is cleared.
                for (int y = this.origin.getY() + MineLayout.CLEARED_ABOVE + 1,
                        crest = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z); y <= crest; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static BlockState state(final MineLayout.Kind kind) {
        return switch (kind) {
            case ROAD -> Blocks.COBBLESTONE.defaultBlockState();
            case SLAB -> Blocks.COBBLESTONE_SLAB.defaultBlockState();
            case NAQUADAH_ORE -> LanteaBlocks.NAQUADAH_ORE.get().defaultBlockState();
            case OAK_LOG -> Blocks.OAK_LOG.defaultBlockState();
            case OAK_PLANKS -> Blocks.OAK_PLANKS.defaultBlockState();
            case OAK_FENCE -> Blocks.OAK_FENCE.defaultBlockState();
            case CHAIN -> Blocks.CHAIN.defaultBlockState();
            case CAULDRON -> Blocks.CAULDRON.defaultBlockState();
            case BARREL -> Blocks.BARREL.defaultBlockState();
            case DECORATED_POT -> Blocks.DECORATED_POT.defaultBlockState();
            // Every kind not listed writes air. WALL never reaches here, since postProcess handles
            // it first.
            default -> Blocks.AIR.defaultBlockState();
        };
    }
}
