/*
 * Builds the ruins court as one piece, clipped to each chunk box in turn. postProcess first levels
 * every court column and lays paving and walls on it, then raises the stelae, then places the
 * fixed cells for deepslate pieces, fallen stones and bushes. Only the origin is stored and saved.
 * All variation comes from SiteLayout.roll, keyed by world x, z and a purpose number (20 to 25 +
 * i), so every chunk's call makes the same choices for any block.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import io.github.branelia.lantea.core.arkhan.RuinsLayout;
import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Overgrown ruins: a levelled court with worn paving, low walls, stelae,
 * fallen stones and bushes. The shape comes from {@link RuinsLayout}, the
 * per-block rolls from {@link SiteLayout}.
 */
public final class RuinsPiece extends StructurePiece {
    /**
     * Depth of dirt fill below the court and of the bounds.
     */
    private static final int FOOTING = 12;
    /**
     * Blocks above the origin that clearAbove empties, and the top of the bounds.
     */
    private static final int CLEAR = 8;
    private static final int EAST_WEST = 12;
    /**
     * Negative and added to origin z, so the footprint runs from z - 17 to z + 17.
     */
    private static final int NORTH = -17;
    private static final int SOUTH = 17;

    private final BlockPos origin;

    RuinsPiece(final BlockPos origin) {
        super(LanteaStructures.ARKHAN_RUINS_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
    }

    public RuinsPiece(final CompoundTag tag) {
        super(LanteaStructures.ARKHAN_RUINS_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    }

    /**
     * Gives a 25 by 35 footprint, running from FOOTING below the origin to CLEAR above it.
     */
    private static BoundingBox bounds(final BlockPos origin) {
        return new BoundingBox(
                origin.getX() - EAST_WEST, origin.getY() - FOOTING, origin.getZ() + NORTH,
                origin.getX() + EAST_WEST, origin.getY() + CLEAR, origin.getZ() + SOUTH);
    }

    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structureManager,
            final ChunkGenerator generator, final RandomSource random, final BoundingBox chunkBox,
            final ChunkPos chunk, final BlockPos pivot) {
        // The court surface sits one block below the origin, and every cell's y is counted from
        // it.
        final int ground = this.origin.getY() - 1;

        // Level the court, then lay paving and walls on it.
        for (int dx = -EAST_WEST; dx <= EAST_WEST; dx++) {
            for (int dz = NORTH; dz <= SOUTH; dz++) {
                final int x = this.origin.getX() + dx;
                final int z = this.origin.getZ() + dz;
                // Columns the layout does not level are left untouched, even inside the footprint.
                if (!chunkBox.isInside(x, ground, z) || !RuinsLayout.levelled(dx, dz)) continue;
                level(level, x, ground, z);
                // Roll 20 decides whether a cell is paved, and roll 21 picks its stone.
                if (RuinsLayout.paved(dx, dz, SiteLayout.roll(x, 20, z))) {
                    clearAbove(level, x, ground + 1, z);
                    level.setBlock(new BlockPos(x, ground, z), paving(SiteLayout.roll(x, 21, z)), 2);
                }
                // Wall codes as the code places them: 1 is a slab at ground + 1; 2 is a full block
                // at ground + 1; 3 is a full block there with a slab on top at ground + 2.
                final int wall = RuinsLayout.wall(dx, dz);
                if (wall > 0) {
                    clearAbove(level, x, ground + 1, z);
                    final double kind = SiteLayout.roll(x, 22, z);
                    if (wall >= 2) level.setBlock(new BlockPos(x, ground + 1, z), wallStone(kind, false), 2);
                    if (wall != 2) level.setBlock(
                            new BlockPos(x, ground + (wall == 3 ? 2 : 1), z),
                            wallStone(SiteLayout.roll(x, 23, z), true), 2);
                }
            }
        }

        // The stelae; each one's index in the list selects its text.
        for (int text = 0; text < RuinsLayout.STELAE.size(); text++) {
            final RuinsLayout.Stela stela = RuinsLayout.STELAE.get(text);
            final int x = this.origin.getX() + stela.x();
            final int z = this.origin.getZ() + stela.z();
            // A wide stela also needs the columns either side of it cleared.
            if (stela.wide()) {
                for (int side = -1; side <= 1; side += 2) {
                    if (chunkBox.isInside(x + side, ground, z)) clearAbove(level, x + side, ground + 1, z);
                }
            }
            // The side columns are cleared before this check because one of them may fall in this
            // chunk while the centre does not.
            if (!chunkBox.isInside(x, ground, z)) continue;
            clearAbove(level, x, ground + 1, z);
            // Stacks height blocks starting directly on the court; stand chooses each block from
            // its height.
            for (int up = 1; up <= stela.height(); up++) {
                level.setBlock(new BlockPos(x, ground + up, z), stand(stela, up, text), 2);
            }
        }

        // Cell y is relative to the court surface, not to the origin.
        for (final RuinsLayout.Cell piece : RuinsLayout.PIECES) {
            set(level, chunkBox, piece, ground, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
        }
        for (final RuinsLayout.Cell stone : RuinsLayout.FALLEN) {
            set(level, chunkBox, stone, ground, wallStone(
                    SiteLayout.roll(this.origin.getX() + stone.x(), 24, this.origin.getZ() + stone.z()), false));
        }
        // Persistent leaves do not decay even though no log is nearby.
        final BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        for (final RuinsLayout.Cell bush : RuinsLayout.BUSHES) {
            // The bits of i spread the eight blocks over a 2x2x2 cube: bit 0 is x, bit 1 is z and
            // bit 2 is y. For example, i = 5 places at x + 1, y + 1, z + 0.
            for (int i = 0; i < 8; i++) {
                final RuinsLayout.Cell leaf = new RuinsLayout.Cell(
                        bush.x() + (i & 1), bush.y() + ((i >> 2) & 1), bush.z() + ((i >> 1) & 1));
                // The lower layer is always placed; the upper one only partly.
                final boolean upper = ((i >> 2) & 1) == 1;
                // Each upper leaf uses its own purpose 25 + i and is kept when the roll is below
                // 0.60.
                if (!upper || SiteLayout.roll(this.origin.getX() + leaf.x(), 25 + i, this.origin.getZ() + leaf.z()) < 0.60)
                    set(level, chunkBox, leaf, ground, leaves);
            }
        }
    }

    /** One block of a stela at the given height. */
    private static BlockState stand(final RuinsLayout.Stela stela, final int up, final int text) {
        if (stela.wide()) {
            return LanteaBlocks.WIDE_STELA.get().part(up);
        } else {
            return LanteaBlocks.STELA.get().part(up, stela.height(), text);
        }
    }

    /**
     * Rolls split as 45% polished andesite, 35% andesite and 20% cobblestone.
     */
    private static BlockState paving(final double roll) {
        return (roll < 0.45 ? Blocks.POLISHED_ANDESITE
                : roll < 0.80 ? Blocks.ANDESITE : Blocks.COBBLESTONE).defaultBlockState();
    }

    /** Wall stone picked by a per-block roll; {@code half} gives the slab form. */
    private static BlockState wallStone(final double roll, final boolean half) {
        if (roll < 0.50) return (half ? Blocks.COBBLESTONE_SLAB : Blocks.COBBLESTONE).defaultBlockState();
        if (roll < 0.75) return (half ? Blocks.MOSSY_COBBLESTONE_SLAB : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
        return (half ? Blocks.ANDESITE_SLAB : Blocks.ANDESITE).defaultBlockState();
    }

    /**
     * Also removes a replaceable non-air block, such as a plant, left sitting on top of the new
     * block.
     */
    private void set(final WorldGenLevel level, final BoundingBox chunkBox, final RuinsLayout.Cell cell,
            final int ground, final BlockState state) {
        final BlockPos pos = new BlockPos(
                this.origin.getX() + cell.x(), ground + cell.y(), this.origin.getZ() + cell.z());
        if (!chunkBox.isInside(pos)) return;
        level.setBlock(pos, state, 2);
        final BlockState above = level.getBlockState(pos.above());
        if (!above.isAir() && above.canBeReplaced()) level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 2);
    }

    /**
     * Brings one column to the court's level: cuts away solid ground standing
     * above it, or fills the column with dirt down to solid ground.
     */
    private void level(final WorldGenLevel level, final int x, final int ground, final int z) {
        // Solid ground above the court level: clear it and grass the court level.
        if (isEarth(level.getBlockState(new BlockPos(x, ground + 1, z)))) {
            clearAbove(level, x, ground + 1, z);
            level.setBlock(new BlockPos(x, ground, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
            return;
        }
        final BlockPos pos = new BlockPos(x, ground, z);
        // Ground already at court level is kept as it is and gets no grass.
        if (isEarth(level.getBlockState(pos))) return;
        clearAbove(level, x, ground + 1, z);
        level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        // Fills with dirt until earth is reached. With ground 63 and FOOTING 12, the lowest block
        // filled is at 52.
        for (int down = ground - 1; down > ground - FOOTING; down--) {
            final BlockPos fill = new BlockPos(x, down, z);
            final BlockState below = level.getBlockState(fill);
            if (isEarth(below)) break;
            level.setBlock(fill, Blocks.DIRT.defaultBlockState(), 2);
        }
    }

    /**
     * Fluids, leaves, logs and replaceable plants do not count, so a pond or a tree is never
     * treated as ground.
     */
    private static boolean isEarth(final BlockState state) {
        return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty()
                && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS);
    }

    private void clearAbove(final WorldGenLevel level, final int x, final int y, final int z) {
        // Only writes where a block is not already air, up to origin Y + CLEAR.
        for (int clearY = y; clearY <= this.origin.getY() + CLEAR; clearY++) {
            final BlockPos pos = new BlockPos(x, clearY, z);
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
    }
}
