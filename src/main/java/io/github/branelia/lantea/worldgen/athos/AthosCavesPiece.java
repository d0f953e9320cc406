package io.github.branelia.lantea.worldgen.athos;

import io.github.branelia.lantea.core.athos.AthosCaves;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The caves below the camp: the dig that reshapes the ground over them, the planned blocks, the shafts up to the
 * surface, a fallen tree, the footpath, and the necklace in its item frame.
 *
 * <p>
 * Each post writes only the cells inside its own chunk.
 */
public final class AthosCavesPiece extends StructurePiece {

    /** How far the piece's bounds reach below and above the origin, and the block update flags. */
    private static final int BELOW = 24, ABOVE = 60, FLAGS = 2;

    /** How far above the higher of the new and old top the settle pass looks. */
    private static final int SETTLE_OVER = 3;

    /** The planned blocks grouped by chunk, built once. */
    private static volatile Map<Long, List<AthosCaves.Placed>> chunks;
    /** The footpath, in order. */
    private static volatile List<AthosCaves.Step> path;
    /**
     * The fallen tree's blocks, each set relative to the surface at its own anchor column.
     */
    private static volatile List<AthosCaves.Lying> tree;
    /**
     * The shafts, each a single column opened from the cave up through the surface.
     */
    private static volatile List<AthosCaves.Shaft> shafts;

    /**
     * Every plan offset is relative to this, and it is saved so a reloaded piece places the same
     * blocks.
     */
    private final BlockPos origin;

    /** Fresh piece at the given origin. */
    AthosCavesPiece(BlockPos origin) {
        super(LanteaStructures.ATHOS_CAVES_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
    }

    /** Reload. */
    public AthosCavesPiece(CompoundTag tag) {
        super(LanteaStructures.ATHOS_CAVES_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    }

    /** The piece's box around the origin. */
    private static BoundingBox bounds(BlockPos origin) {
        // The plan's offsets all fall in this box. For example, origin (600, 40, -165) gives x
        // 575..625, y 16..100 and z -212..-35.
        return new BoundingBox(
            origin.getX() + AthosCaves.MIN_X,
            origin.getY() - BELOW,
            origin.getZ() + AthosCaves.MIN_Z,
            origin.getX() + AthosCaves.MAX_X,
            origin.getY() + ABOVE,
            origin.getZ() + Math.max(AthosCaves.MAX_Z, 130)
        );
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
    }

    /**
     * Packs x into the high 32 bits and z into the low 32 bits. Z is masked so a negative z cannot
     * sign-extend over x: key(0, -1) is 0x00000000FFFFFFFF. Both local columns and chunk
     * coordinates use this key.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The plan, built once and shared by every chunk's post. */
    private static void plan() {
        // Double-checked so the lock is taken only until the plan exists. Chunks must stay the
        // last field assigned: once another thread sees it non-null, the volatile write ordering
        // ensures path, tree and shafts are already set.
        if (chunks != null) {
            return;
        }
        synchronized (AthosCavesPiece.class) {
            if (chunks != null) {
                return;
            }
            path = AthosCaves.footpath();
            tree = AthosCaves.fallenTree();
            shafts = AthosCaves.shafts();
            chunks = AthosCaves.byColumnChunk(AthosCaves.build());
        }
    }

    /** The topmost ground block, from the worldgen heightmap while the chunk still has it primed. */
    private static int ground(WorldGenLevel level, int x, int z) {
        // The worldgen heightmap exists only while the chunk is still generating, so this falls
        // back to the live one.
        Heightmap.Types map = level.getChunk(x >> 4, z >> 4).hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR_WG)
            ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.OCEAN_FLOOR;
        // Heightmaps give the first free cell, so one less is the top block.
        return level.getHeight(map, x, z) - 1;
    }

    /** The surface the cave leaves here. */
    private int surface(WorldGenLevel level, int x, int z) {
        int lx = x - origin.getX();
        int lz = z - origin.getZ();
        // The plan takes local coordinates, and the ground is read from the world as it stands
        // when this is called.
        return AthosCaves.surface(lx, lz, ground(level, x, z) + AthosCaves.mound(lx, lz), origin.getY() - 4 - 1);
    }

    @Override
    public void postProcess(
        WorldGenLevel level,
        StructureManager structures,
        ChunkGenerator generator,
        RandomSource random,
        BoundingBox chunkBox,
        ChunkPos chunk,
        BlockPos pivot
    ) {
        // Every post needs the shared plan, so it is built before anything is read from it.
        plan();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each column's new top and the ground that was there before, keyed by local column.
        Map<Long, Integer> tops = new HashMap<>();
        // The old ground is kept so settle can scan the full span between old and new tops.
        Map<Long, Integer> wases = new HashMap<>();

        // The dig: raise a column with dirt up to its new top, or hollow it down to it.
        for (int x = chunkBox.minX(); x <= chunkBox.maxX(); x++) {
            for (int z = chunkBox.minZ(); z <= chunkBox.maxZ(); z++) {
                int lx = x - origin.getX();
                int lz = z - origin.getZ();
                // Columns outside the footprint are left alone and never enter tops, so settle and
                // the shafts treat them as untouched.
                if (AthosCaves.outside(lx, lz) > 0) {
                    continue;
                }

                // Both heights are read before this column is written, so neither sees the dig's
                // own blocks.
                int was = ground(level, x, z);
                int top = surface(level, x, z);
                // Shafts, footpath and settle reuse this top instead of re-reading ground the dig
                // has just changed.
                tops.put(key(lx, lz), top);
                wases.put(key(lx, lz), was);

                // Where top equals was, nothing is written, but the column is still recorded.
                if (top > was) {
                    // Dirt up to the top, topsoil on the top block itself.
                    for (int y = was; y <= top; y++) {
                        pos.set(x, y, z);
                        level.setBlock(pos, y == top ? AthosCampPiece.state(AthosCaves.topsoil(lx, lz))
                            : Blocks.DIRT.defaultBlockState(), FLAGS);
                    }
                    clearOver(level, pos, x, top, z);
                } else if (top < was) {
                    // Hollow: clear everything above the new top.
                    for (int y = top + 1; y <= was; y++) {
                        pos.set(x, y, z);
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
                    }
                    // The new floor block.
                    pos.set(x, top, z);
                    level.setBlock(pos, AthosCampPiece.state(AthosCaves.hollowFloor(lx, lz)), FLAGS);
                    // Both the new top and the old ground level get their two cells cleared.
                    clearOver(level, pos, x, top, z);
                    // Also over the old ground level.
                    clearOver(level, pos, x, was, z);
                }
            }
        }

        // The plan, the columns this chunk owns.
        List<AthosCaves.Placed> here = chunks.get(key(chunk.x, chunk.z));
        // A chunk with no planned blocks has no entry.
        if (here != null) {
            for (AthosCaves.Placed p : here) {
                pos.set(origin.getX() + p.x(), origin.getY() + p.y(), origin.getZ() + p.z());
                // Grouping is by column only, so the box check still bounds y.
                if (chunkBox.isInside(pos)) {
                    level.setBlock(pos, AthosCampPiece.state(p.state()), FLAGS);
                }
            }
        }

        // The shafts: open from just above the cave up to two blocks over the surface.
        for (AthosCaves.Shaft s : shafts) {
            int x = origin.getX() + s.x();
            int z = origin.getZ() + s.z();
            // Only x and z matter here. The y passed is the box's own minY, so it is always in
            // range.
            if (!chunkBox.isInside(x, chunkBox.minY(), z)) {
                continue;
            }
            // Shaft columns outside the dug footprint have no recorded top, so their surface is
            // computed.
            int top = tops.getOrDefault(key(s.x(), s.z()), surface(level, x, z));
            // For example, with origin y 40 and top 70, cells 43 to 72 become air.
            for (int y = origin.getY() + 3; y <= top + 2; y++) {
                pos.set(x, y, z);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
            }
        }

        // The fallen tree: each block is set relative to the surface at its anchor column.
        for (AthosCaves.Lying l : tree) {
            int x = origin.getX() + l.x();
            int z = origin.getZ() + l.z();
            if (!chunkBox.isInside(x, chunkBox.minY(), z)) {
                continue;
            }
            // A dug anchor column's top is taken from tops, since the dig has already raised its
            // ground; any other anchor's surface is computed.
            int at = tops.getOrDefault(key(l.atX(), l.atZ()), surface(level, origin.getX() + l.atX(), origin.getZ() + l.atZ()));
            pos.set(x, at + l.y(), z);
            level.setBlock(pos, AthosCampPiece.state(l.state()), FLAGS);
        }

        // The footpath runs after the dig, the plan, the shafts and the tree, so its
        // solid-overhead check sees their blocks.
        footpath(level, chunkBox, pos, tops);
        necklace(level, chunkBox);

        // Settle runs last, so survival is judged against the final blocks of every earlier step.
        settle(level, chunkBox, pos, tops, wases);
    }

    /** Removes non-solid blocks in the changed columns that can no longer survive where they stand. */
    private void settle(
        WorldGenLevel level,
        BoundingBox box,
        BlockPos.MutableBlockPos pos,
        Map<Long, Integer> tops,
        Map<Long, Integer> wases
    ) {
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Only columns the dig recorded in this chunk are scanned.
                Integer top = tops.get(key(x - origin.getX(), z - origin.getZ()));
                if (top == null) {
                    continue;
                }
                // Tops and wases are always filled together, so the default does not occur in
                // practice.
                int was = wases.getOrDefault(key(x - origin.getX(), z - origin.getZ()), top);
                // For example, top 70 and was 64 scan y 65 to 73.
                for (int y = Math.min(top, was) + 1; y <= Math.max(top, was) + SETTLE_OVER; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air and fluids are left as they are.
                    if (state.isAir() || !state.getFluidState().isEmpty()) {
                        continue;
                    }
                    if (!state.getCollisionShape(level, pos).isEmpty()) {
                        continue; // solid blocks stay
                    }
                    if (!state.canSurvive(level, pos)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
                    }
                }
            }
        }
    }

    /** Clears replaceable blocks, such as plants, in the two cells above the given top. */
    private static void clearOver(WorldGenLevel level, BlockPos.MutableBlockPos pos, int x, int top, int z) {
        for (int y = top + 1; y <= top + 2; y++) {
            pos.set(x, y, z);
            BlockState over = level.getBlockState(pos);
            // Only replaceable, non-air blocks are cleared.
            if (over.isAir() || !over.canBeReplaced()) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
        }
    }

    /** Lays the footpath's steps and clears the plants above them. */
    private void footpath(WorldGenLevel level, BoundingBox box, BlockPos.MutableBlockPos pos,
        Map<Long, Integer> tops) {
        for (AthosCaves.Step step : path) {
            int x = origin.getX() + step.x();
            int z = origin.getZ() + step.z();
            if (!box.isInside(x, box.minY(), z)) {
                continue;
            }
            Integer known = tops.get(key(step.x(), step.z()));
            // The ground this step stands on: the dug top of its column, or else the first dirt below the ground.
            int y;
            // A dug column's recorded top is used directly.
            if (known != null) {
                y = known;
            } else {
                int top = ground(level, x, z);
                int faced = Integer.MIN_VALUE;
                // Scans at most 24 cells down. For example, ground 70 checks 70 down to 47.
                for (int ty = top; ty > top - 24; ty--) {
                    pos.set(x, ty, z);
                    if (level.getBlockState(pos).is(BlockTags.DIRT)) {
                        faced = ty;
                        break;
                    }
                }
                // No dirt within range means no step for this column.
                if (faced == Integer.MIN_VALUE) {
                    continue;
                }
                y = faced;
            }
            // No step where a solid block sits right above it.
            pos.set(x, y + 1, z);
            BlockState over = level.getBlockState(pos);
            // Air has no collision anyway, but it is skipped before the shape is asked for.
            if (!over.isAir() && !over.getCollisionShape(level, pos).isEmpty()) {
                continue;
            }
            // Clear non-solid, non-fluid blocks in the two cells above the step.
            for (int up = 1; up <= 2; up++) {
                pos.set(x, y + up, z);
                BlockState plant = level.getBlockState(pos);
                // Fluids stay, so no water or lava is removed over a step.
                if (plant.isAir() || !plant.getFluidState().isEmpty()) continue;
                if (!plant.getCollisionShape(level, pos).isEmpty()) continue;
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
            }
            pos.set(x, y, z);
            // The step is laid only after the cells above it are cleared.
            level.setBlock(pos, AthosCampPiece.state(step.state()), FLAGS);
        }
    }

    /** The necklace in an item frame facing west. */
    private void necklace(WorldGenLevel level, BoundingBox box) {
        BlockPos pos = origin.offset(AthosCaves.NECKLACE_X, AthosCaves.NECKLACE_Y, AthosCaves.NECKLACE_Z);
        if (!box.isInside(pos)) {
            return;
        }
        // The frame hangs in the cell three below and fifteen north of the origin, facing west.
        ItemFrame frame = new ItemFrame(level.getLevel(), pos, Direction.byName("west"));
        // The frame is silent only while its item is set, so that step plays no sound; it is not
        // left silent.
        frame.setSilent(true);
        frame.setItem(new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get()), false);
        frame.setSilent(false);
        // The frame is added when this chunk is posted, and only if its cell lies in this chunk.
        level.addFreshEntity(frame);
    }
}
