/*
 * Wears one of two ways that run from the gate, the path or the road, chosen by Way. Its box is
 * fixed by the gate position and the way, and reaches REACH blocks above and below the gate. For
 * each chunk, postProcess visits the columns where the box meets that chunk, asks SiteLayout
 * whether the column's offset from the gate lies on the way, and passes each hit to tread. tread
 * finds the ground, wears dirt by a per-column roll and clears replaceable blocks just above it.
 * Only the gate and the way are saved; everything else is derived again after loading.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * A worn way near the gate: the path or the road. Dirt ground along it is worn
 * into dirt path, coarse dirt or gravel, and replaceable growth above it is cleared.
 */
public final class WayPiece extends StructurePiece {

    /**
     * Half the vertical span of the box, which is 49 blocks tall, and also the deepest point below
     * the gate that tread will search.
     */
    private static final int REACH = 24;

    private final BlockPos gate;

    private final Way way;

    /**
     * The box is fixed here from the gate and the way, so a piece built by RuinsStructure and one
     * loaded from a tag cover the same ground.
     */
    WayPiece(final BlockPos gate, final Way way) {
        super(LanteaStructures.ARKHAN_WAY_PIECE.get(), 0, bounds(gate, way));
        this.gate = gate;
        this.way = way;
    }

    public WayPiece(final CompoundTag tag) {
        super(LanteaStructures.ARKHAN_WAY_PIECE.get(), tag);
        this.gate = new BlockPos(tag.getInt("GateX"), tag.getInt("GateY"), tag.getInt("GateZ"));
        // Any stored value other than road loads as PATH.
        this.way = "road".equals(tag.getString("Way")) ? Way.ROAD : Way.PATH;
    }

    private static BoundingBox bounds(final BlockPos gate, final Way way) {
        // The road box runs from 75 to 4 blocks toward negative x of the gate and from 2 to 40
        // blocks toward positive z, which is 72 by 39 columns.
        if (way == Way.ROAD) {
            return new BoundingBox(
                    gate.getX() - 75, gate.getY() - REACH, gate.getZ() + 2,
                    gate.getX() - 4, gate.getY() + REACH, gate.getZ() + 40);
        }

        // The path box spans the gate-to-ruins x offset with 3 blocks of slack on each side, and
        // runs from 5 blocks past the gate in z up to SiteLayout.PATH_TO.
        return new BoundingBox(
                gate.getX() - 3, gate.getY() - REACH, gate.getZ() + 5,
                gate.getX() + SiteLayout.RUINS.x() + 3, gate.getY() + REACH, gate.getZ() + SiteLayout.PATH_TO);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("GateX", this.gate.getX());
        tag.putInt("GateY", this.gate.getY());
        tag.putInt("GateZ", this.gate.getZ());
        // Writes the lowercase name that the loading constructor checks for.
        tag.putString("Way", this.way == Way.ROAD ? "road" : "path");
    }

    @Override
    public void postProcess(
            final WorldGenLevel level,
            final StructureManager structures,
            final ChunkGenerator generator,
            final RandomSource random,
            final BoundingBox chunk,
            final ChunkPos chunkPos,
            final BlockPos reference) {
        final var box = this.getBoundingBox();

        // The loops cover only the intersection of the box and the current chunk, and do nothing
        // when they do not overlap.
        for (int x = Math.max(box.minX(), chunk.minX()); x <= Math.min(box.maxX(), chunk.maxX()); x++) {
            for (int z = Math.max(box.minZ(), chunk.minZ()); z <= Math.min(box.maxZ(), chunk.maxZ()); z++) {
                final int dx = x - this.gate.getX();
                final int dz = z - this.gate.getZ();

                // The road test takes a roll seeded by the column's x and z with salt 5, so its
                // ragged edge is the same whenever the chunk is generated. The path test depends
                // on the offset alone.
                final boolean worn = this.way == Way.ROAD
                        ? SiteLayout.onRoad(dx, dz, SiteLayout.roll(x, 5, z))
                        : SiteLayout.onPath(dx, dz);

                if (worn) {
                    this.tread(level, x, z);
                }
            }
        }
    }

    /** Finds the ground below the surface and wears it; stops at fluid. */
    private void tread(final WorldGenLevel level, final int x, final int z) {
        // The search starts one block below the worldgen surface height, which is at the topmost
        // non-air block.
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                x, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1, z);

        // Down to the ground, reaching no deeper than the piece's own vertical span.
        final int floor = this.gate.getY() - REACH;

        // The search descends past air, replaceable plants, leaves and logs. Meeting any fluid
        // aborts, so ways are never worn under water.
        while (pos.getY() > floor && !isGround(level.getBlockState(pos))) {
            if (!level.getFluidState(pos).isEmpty()) {
                return;
            }

            pos.move(0, -1, 0);
        }

        // If the loop stopped at the floor without finding ground, that block is still checked,
        // and it is only worn if it is dirt.
        final BlockState ground = level.getBlockState(pos);

        if (!ground.is(BlockTags.DIRT)) {
            // Only dirt is worn.
            return;
        }

        // Salt 6 keeps this roll apart from the road-edge roll. Below 0.15 the dirt is left as it
        // is; below 0.7 it becomes dirt path; below 0.88 coarse dirt; above that gravel. A roll of
        // 0.8, for example, gives coarse dirt.
        final double roll = SiteLayout.roll(x, 6, z);

        if (roll >= 0.15) {
            final BlockState worn = roll < 0.7
                    ? Blocks.DIRT_PATH.defaultBlockState()
                    : roll < 0.88 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
            level.setBlock(pos, worn, Block.UPDATE_CLIENTS);
        }

        // The two blocks above are cleared even when the ground itself was left unworn. Air is
        // skipped, and anything holding fluid is kept.
        for (int clear = 1; clear <= 2; clear++) {
            final BlockPos above = pos.above(clear);
            final BlockState block = level.getBlockState(above);

            if (!block.isAir() && block.canBeReplaced() && block.getFluidState().isEmpty()) {
                level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Ground means a solid, non-replaceable block that is not part of a tree and holds no fluid.
     */
    private static boolean isGround(final BlockState state) {
        return !state.isAir()
                && !state.canBeReplaced()
                && !state.is(BlockTags.LEAVES)
                && !state.is(BlockTags.LOGS)
                && state.getFluidState().isEmpty();
    }

    public enum Way {
        PATH,
        ROAD
    }
}
