/*
 * Builds the map room from a MapRoomPlan, turned about the plan's centre by the recorded number of
 * turns. The constructor sizes a bounding box from the turned shell corners. For each chunk,
 * postProcess fetches the cached plan for the tunnel length, maps each cell through world and
 * keeps only the cells inside that chunk. It then sets each block from state, which turns facings
 * through direction. Origin, turns and tunnel are all that is saved, so the room is rebuilt the
 * same way after a reload.
 */
package io.github.branelia.lantea.worldgen.abydos;

import io.github.branelia.lantea.block.MapRoomCarvingBlock;
import io.github.branelia.lantea.block.MapRoomHubBlock;
import io.github.branelia.lantea.block.MapRoomPanelBlock;
import io.github.branelia.lantea.block.MapRoomSkyBlock;
import io.github.branelia.lantea.blockentity.MapRoomRecordBlockEntity;
import io.github.branelia.lantea.core.abydos.MapRoomPlan;
import io.github.branelia.lantea.core.abydos.NagadaTurn;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The map room, reassembled from the plan chunk by chunk (see the structure).
 */
public final class MapRoomPiece extends StructurePiece {

    /** {@code UPDATE_CLIENTS}: sends the change to clients without neighbour updates. */
    private static final int FLAGS = 2;

    // Cached per tunnel length.
    private static final Map<Integer, Map<MapRoomPlan.Cell, MapRoomPlan.Block>> PLANS = new HashMap<>();

    /**
     * World position the plan's CENTRE cell maps to; MapRoomStructure sets it at the site's centre
     * column, at floor height.
     */
    private final BlockPos origin;
    /**
     * Quarter turns applied to the plan; direction reduces it with floorMod, so negative and large
     * counts are reduced to 0 to 3 there.
     */
    private final int turns;
    /**
     * Tunnel length: picks which cached plan is used and also sets the box's height and southern
     * reach.
     */
    private final int tunnel;

    /**
     * Called from MapRoomStructure.findGenerationPoint; the box is fixed here, before any chunk is
     * stamped.
     */
    MapRoomPiece(final BlockPos origin, final int turns, final int tunnel) {
        super(LanteaStructures.MAP_ROOM_PIECE.get(), 0, bounds(origin, turns, tunnel));
        this.origin = origin;
        this.turns = turns;
        this.tunnel = tunnel;
    }

    /**
     * Restores a saved piece; the key names must match those written in addAdditionalSaveData.
     */
    public MapRoomPiece(final CompoundTag tag) {
        super(LanteaStructures.MAP_ROOM_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.turns = tag.getInt("Turns");
        this.tunnel = tag.getInt("Tunnel");
    }

    /**
     * The turned footprint. Conservative rather than exact -- a bounding box
     * only gates which chunks may place blocks, so a generous one costs a chunk or
     * two at most, where a tight one ships a room with missing walls.
     */
    private static BoundingBox bounds(final BlockPos origin, final int turns, final int tunnel) {
        // The footprint reaches past the doorway; the top clears at least 8 above
        // the floor, more for a long tunnel.
        final int south = MapRoomPlan.doorway(tunnel).z() + 3;
        // Example: tunnel 0 gives 8 and tunnel 4 gives 11, so the box runs from 3 below the origin
        // to that many above it.
        final int top = Math.max(8, tunnel + 7);

        // Extremes are chosen so that the first turned corner sets both bounds on each axis.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        // Turning all four shell corners and taking the min and max on each axis covers the
        // rotated rectangle, whichever way the corners land.
        for (final int x : new int[]{MapRoomPlan.SHELL_WEST, MapRoomPlan.SHELL_EAST}) {
            for (final int z : new int[]{MapRoomPlan.SHELL_NORTH, south}) {
                final int[] turned = NagadaTurn.turn(
                        x - MapRoomPlan.CENTRE.x(), z - MapRoomPlan.CENTRE.z(), turns);
                minX = Math.min(minX, turned[0]);
                maxX = Math.max(maxX, turned[0]);
                minZ = Math.min(minZ, turned[1]);
                maxZ = Math.max(maxZ, turned[1]);
            }
        }
        return new BoundingBox(
                origin.getX() + minX, origin.getY() - 3, origin.getZ() + minZ,
                origin.getX() + maxX, origin.getY() + top, origin.getZ() + maxZ);
    }

    /**
     * Only what the tag constructor reads back is saved; the plan itself is rebuilt from the
     * tunnel length.
     */
    @Override
    protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("OriginX", this.origin.getX());
        tag.putInt("OriginY", this.origin.getY());
        tag.putInt("OriginZ", this.origin.getZ());
        tag.putInt("Turns", this.turns);
        tag.putInt("Tunnel", this.tunnel);
    }

    private static Map<MapRoomPlan.Cell, MapRoomPlan.Block> plan(final int tunnel) {
        // The lock guards a plain HashMap shared by every piece. Under it, computeIfAbsent builds
        // a plan at most once per tunnel length, and rooms of equal length share the same map, so
        // callers must only read it.
        synchronized (PLANS) {
            return PLANS.computeIfAbsent(tunnel, MapRoomPlan::build);
        }
    }

    @Override
    public void postProcess(
            final WorldGenLevel level, final StructureManager structures, final ChunkGenerator generator,
            final RandomSource random, final BoundingBox chunkBox, final ChunkPos chunk, final BlockPos pivot) {

        // The whole plan is walked for every chunk and then filtered by position, so each chunk's
        // cost grows with the plan's size.
        for (final Map.Entry<MapRoomPlan.Cell, MapRoomPlan.Block> entry : plan(this.tunnel).entrySet()) {
            final BlockPos pos = this.world(entry.getKey());
            // Only write what falls inside this chunk: the call site re-invokes for
            // every chunk a piece touches, so the whole room is covered between them.
            if (!chunkBox.isInside(pos)) {
                continue;
            }

            final MapRoomPlan.Block block = entry.getValue();
            // Air cells are written too, carving out whatever terrain the room overlaps.
            level.setBlock(pos, this.state(block), FLAGS);

            // Panels and hubs span several blocks; only part 0 is given a slot, so each multiblock
            // is set up once.
            final boolean first = block.part() == 0
                    && (block.kind() == MapRoomPlan.Kind.PANEL || block.kind() == MapRoomPlan.Kind.HUB);
            // If no record block entity stands at the position, the slot is left as it is.
            if (first && level.getBlockEntity(pos) instanceof MapRoomRecordBlockEntity record) {
                // Hubs get slot -1; panels keep the plan's slot, which also chooses their FACE
                // value in state.
                record.setSlot(block.kind() == MapRoomPlan.Kind.HUB ? -1 : block.slot());
            }
        }
    }

    private BlockState state(final MapRoomPlan.Block block) {
        // Computed for every kind, though only the directional kinds use it.
        final Direction facing = this.direction(block.facing());
        // With no default branch, every plan Kind needs a case here.
        return switch (block.kind()) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case SANDSTONE -> Blocks.SANDSTONE.defaultBlockState();
            case CUT_SANDSTONE -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case SMOOTH_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case CHISELED_SANDSTONE -> Blocks.CHISELED_SANDSTONE.defaultBlockState();
            case STAIRS -> Blocks.SANDSTONE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, facing);
            case TORCH -> Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, facing);
            case PANEL -> LanteaBlocks.MAP_ROOM_PANEL.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing)
                    .setValue(MapRoomPanelBlock.PART, block.part())
                    .setValue(MapRoomPanelBlock.FACE, MapRoomPanelBlock.Face.crust(block.slot()));
            case HUB -> LanteaBlocks.MAP_ROOM_HUB.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing)
                    .setValue(MapRoomHubBlock.PART, block.part());
            case FRIEZE -> LanteaBlocks.MAP_ROOM_FRIEZE.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing)
                    .setValue(MapRoomCarvingBlock.Frieze.PART, block.part());
            case LINTEL -> LanteaBlocks.MAP_ROOM_LINTEL.get().defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, facing)
                    .setValue(MapRoomCarvingBlock.Lintel.PART, block.part());
            // The ceiling has no facing; its part number is used as the TILE value.
            case CEILING -> LanteaBlocks.MAP_ROOM_SKY.get().defaultBlockState()
                    .setValue(MapRoomSkyBlock.TILE, block.part());
        };
    }

    /**
     * Orients a facing by the room's turn.
     */
    private Direction direction(final MapRoomPlan.Facing facing) {
        Direction direction = switch (facing) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
        };
        // floorMod keeps the count between 0 and 3: turns 5 gives one clockwise step, and turns -1
        // gives three, which equals one anticlockwise.
        for (int i = 0; i < Math.floorMod(this.turns, 4); i++) {
            direction = direction.getClockWise();
        }
        return direction;
    }

    /** Maps a plan cell into the world, turned about the plan's centre. */
    private BlockPos world(final MapRoomPlan.Cell cell) {
        // Offsets are taken from CENTRE, so the centre cell lands on origin; y is added without
        // turning. Placed.world in MapRoomStructure does the same mapping, and the two must agree
        // for positions such as the doorway to match the built room.
        final int[] turned = NagadaTurn.turn(
                cell.x() - MapRoomPlan.CENTRE.x(), cell.z() - MapRoomPlan.CENTRE.z(), this.turns);
        return this.origin.offset(turned[0], cell.y(), turned[1]);
    }
}
