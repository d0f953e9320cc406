/*
 * Generates the pyramid site one chunk at a time: each postProcess call places only the blocks and
 * the map frame whose positions fall inside the chunk box it is given. It first extends a
 * sandstone footing under the pyramid's square base and cuts the landing and stair south of it. It
 * then lays every PyramidLayout cell relative to the origin, and finally stands the gate, the DHD
 * and the map frame at their layout cells. The origin, gate id and address are the only state;
 * they are written to NBT and read back by the tag constructor.
 */
package io.github.branelia.lantea.worldgen.abydos;

import io.github.branelia.lantea.block.CartoucheBlock;
import io.github.branelia.lantea.core.abydos.PyramidLayout;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.StandingGate;
import io.github.branelia.lantea.worldgen.planet.PlanetDhd;

import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The pyramid with its Stargate, DHD and a papyrus map in an item frame.
 *
 * <p>This piece owns the whole footprint: the sandstone footing under the
 * pyramid, the forecourt and the stair down from it, then the pyramid, the gate,
 * the DHD and the map.</p>
 */
public final class PyramidPiece extends StructurePiece {
    /**
     * Facing given to both the gate and the DHD; the landing and stair also lie on the south (+Z)
     * side of the base.
     */
    private static final Direction FACING = Direction.SOUTH;
    /**
     * Sole entry of the list handed to PlanetDhd.stand.
     */
    private static final String EARTH = "lantea:earth";

    /** How far below the origin the footing may reach. */
    private static final int FOOTING = 40;
    /** Half-width of the forecourt. */
    private static final int FORECOURT_HALF_WIDTH = 3;
    /** How deep the forecourt runs flat off the pyramid's front edge. */
    private static final int FORECOURT_DEPTH = 8;
    /** Number of steps in the stair down from the forecourt. */
    private static final int WAY_DOWN = 24;

    /**
     * Centre of the pyramid base at ground level; layout cells, footing columns and the forecourt
     * are all offsets from it.
     */
    private final BlockPos origin;
    private final GateId gateId;
    /**
     * Null when a saved address failed to parse; then the gate is stood without a StandingGate
     * record and no address is saved back.
     */
    private final GateAddress address;

    PyramidPiece(BlockPos origin, GateId gateId, GateAddress address) {
        super(LanteaStructures.PYRAMID_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.gateId = gateId;
        this.address = address;
    }

    /**
     * Loads a piece from chunk NBT using the keys written by addAdditionalSaveData; an address
     * AddressCodec cannot parse leaves the field null instead of failing the load.
     */
    public PyramidPiece(CompoundTag tag) {
        super(LanteaStructures.PYRAMID_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.gateId = new GateId(tag.getUUID("GateId"));
        GateAddress parsed;
        try {
            parsed = AddressCodec.parse(tag.getString("GateAddress"));
        } catch (AddressParseException malformed) {
            parsed = null;
        }
        this.address = parsed;
    }

    /**
     * Covers 23 blocks each way around the origin horizontally, FOOTING blocks below it and one
     * above the layout's top, plus FORECOURT_DEPTH + WAY_DOWN = 32 extra blocks on the south side
     * for the landing and stair.
     */
    private static BoundingBox bounds(BlockPos origin) {
        int reach = 23;
        return new BoundingBox(
                origin.getX() - reach, origin.getY() - FOOTING, origin.getZ() - reach,
                origin.getX() + reach, origin.getY() + PyramidLayout.top() + 1,
                origin.getZ() + reach + FORECOURT_DEPTH + WAY_DOWN);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
        tag.putUUID("GateId", gateId.value());
        // The key is written only for a non-null address, which matches the null handling in the
        // loading constructor.
        if (address != null) {
            tag.putString("GateAddress", AddressCodec.format(address));
        }
    }

    /**
     * Footing and forecourt come first so the pyramid sits on its support; the gate, DHD and map
     * come after the layout loop so that no layout cell, including kinds that become air,
     * overwrites them.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        footing(level, chunkBox);
        forecourt(level, chunkBox);

        // Each pass rebuilds the layout and tests every cell against the chunk box, so a block is
        // set only by the pass whose chunk contains it.
        for (Map.Entry<PyramidLayout.Cell, PyramidLayout.Kind> entry : PyramidLayout.build().blocks().entrySet()) {
            PyramidLayout.Cell cell = entry.getKey();
            BlockPos world = origin.offset(cell.x(), cell.y(), cell.z());
            if (!chunkBox.isInside(world)) {
                continue;
            }
            BlockState state;
            // Cartouche cells need a per-cell PART from the layout and a fixed west facing, so
            // they bypass the state() lookup.
            if (entry.getValue() == PyramidLayout.Kind.CARTOUCHE) {
                state = LanteaBlocks.CARTOUCHE.get().defaultBlockState()
                        .setValue(CartoucheBlock.FACING, Direction.WEST)
                        .setValue(CartoucheBlock.PART, PyramidLayout.cartouchePart(cell));
            } else {
                state = state(entry.getValue());
            }
            level.setBlock(world, state, Block.UPDATE_CLIENTS);
        }

        standGate(level, chunkBox);
        standDhd(level, chunkBox);
        hangMap(level, chunkBox);
    }

    /** Hangs the papyrus map in an item frame at the layout's map cell. */
    private void hangMap(WorldGenLevel level, BoundingBox box) {
        // The frame is created only in the pass whose chunk contains the map cell.
        PyramidLayout.Cell cell = PyramidLayout.MAP_FRAME;
        BlockPos world = origin.offset(cell.x(), cell.y(), cell.z());
        if (!box.isInside(world)) {
            return;
        }
        // Silent while the item is set, so no sound is played.
        ItemFrame frame = new ItemFrame(level.getLevel(), world, Direction.SOUTH);
        frame.setSilent(true);
        frame.setItem(new ItemStack(LanteaItems.PAPYRUS_MAP.get()), false);
        frame.setSilent(false);
        level.addFreshEntity(frame);
    }

    /** Extends the footing column down from each footprint cell until it meets solid ground. */
    private void footing(WorldGenLevel level, BoundingBox box) {
        // Walks every column of the square base from -HALF_BASE to +HALF_BASE on both axes; origin
        // Y is used only to test whether the column lies in this chunk.
        int half = PyramidLayout.HALF_BASE;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                if (!box.isInside(x, origin.getY(), z)) {
                    continue;
                }
                // Starts one below the origin, leaving the origin layer to the layout.
                fillDown(level, x, origin.getY() - 1, z);
            }
        }
    }

    /** Sandstone down from one column until it reaches solid ground or the footing limit. */
    private void fillDown(WorldGenLevel level, int x, int from, int z) {
        // The loop stops before origin Y - FOOTING, so a column started one below the origin gets
        // at most 39 blocks and ends at origin Y - 39.
        for (int y = from; y > origin.getY() - FOOTING; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState existing = level.getBlockState(pos);
            // Ground means not air, no fluid and not replaceable, so water and replaceable plants
            // are overwritten with sandstone rather than ending the column.
            if (!existing.isAir() && existing.getFluidState().isEmpty() && !existing.canBeReplaced()) {
                return; // solid ground met — footing complete
            }
            level.setBlock(pos, Blocks.SANDSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * A flat landing in front of the pyramid plus a stair leading down from it,
     * one step lower per block, that stops where the terrain rises above it.
     */
    private void forecourt(WorldGenLevel level, BoundingBox box) {
        // Runs FORECOURT_HALF_WIDTH blocks each side of the origin's X, giving a landing and stair
        // 7 blocks wide.
        for (int dx = -FORECOURT_HALF_WIDTH; dx <= FORECOURT_HALF_WIDTH; dx++) {
            int x = origin.getX() + dx;
            // The flat landing, level with the origin.
            for (int dz = 1; dz <= FORECOURT_DEPTH; dz++) {
                // Row dz = 1 is HALF_BASE + 1 blocks south of the origin, just past the base's
                // south edge.
                int z = origin.getZ() + PyramidLayout.HALF_BASE + dz;
                if (!box.isInside(x, origin.getY(), z)) {
                    continue;
                }
                // Clears from one above the origin up to the surface heightmap, so terrain higher
                // than the landing is cut away.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                for (int y = origin.getY() + 1; y <= top; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                level.setBlock(new BlockPos(x, origin.getY(), z),
                        Blocks.SMOOTH_SANDSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                fillDown(level, x, origin.getY() - 1, z);
            }
            // The stair down, filled underneath.
            for (int step = 1; step <= WAY_DOWN; step++) {
                // Step 1 sits at origin Y, level with the landing, and each further step is one
                // lower; for example, step 3 is at origin Y - 2 and HALF_BASE + 11 blocks south of
                // the origin.
                int y = origin.getY() - step + 1;
                int z = origin.getZ() + PyramidLayout.HALF_BASE + FORECOURT_DEPTH + step;
                if (!box.isInside(x, y, z)) {
                    continue;
                }
                // Once the surface at a step's column rises above the step, the rest of this X row
                // is abandoned and the stair meets ground at least as high as its last step.
                if (level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) > y) {
                    break; // terrain reached — the stair ends here
                }
                // North-facing stairs, so walking up them leads back toward the landing.
                level.setBlock(new BlockPos(x, y, z),
                        Blocks.SANDSTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH),
                        Block.UPDATE_CLIENTS);
                // Backs each step with sandstone down to ground so it does not float over low
                // terrain.
                fillDown(level, x, y - 1, z);
            }
        }
    }

    /**
     * Layout stairs face south, opposite to the forecourt stair; kinds without a case of their own
     * take the default branch.
     */
    private static BlockState state(PyramidLayout.Kind kind) {
        return switch (kind) {
            case SANDSTONE -> Blocks.SANDSTONE.defaultBlockState();
            case SMOOTH_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case CUT_SANDSTONE -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case CHISELED_SANDSTONE -> Blocks.CHISELED_SANDSTONE.defaultBlockState();
            case SANDSTONE_SLAB -> Blocks.SANDSTONE_SLAB.defaultBlockState();
            case STAIRS -> Blocks.SANDSTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
            case ORANGE_TERRACOTTA -> Blocks.ORANGE_TERRACOTTA.defaultBlockState();
            case BLUE_TERRACOTTA -> Blocks.BLUE_TERRACOTTA.defaultBlockState();
            case GOLD_BLOCK -> Blocks.GOLD_BLOCK.defaultBlockState();
            case BRAZIER -> LanteaBlocks.BRAZIER.get().defaultBlockState();
            default -> CAVE_AIR;
        };
    }

    /**
     * With no address, null is passed in place of a StandingGate built from the id and address.
     */
    private void standGate(WorldGenLevel level, BoundingBox box) {
        PyramidLayout.Cell cell = PyramidLayout.GATE;
        StandingGate.stand(level, box, origin.offset(cell.x(), cell.y(), cell.z()), FACING,
                address == null ? null : new StandingGate(gateId, address));
    }

    /**
     * The int after the facing depends only on the origin and the gate id, so every chunk pass and
     * every reload computes the same value for this site.
     */
    private void standDhd(WorldGenLevel level, BoundingBox box) {
        PyramidLayout.Cell cell = PyramidLayout.DHD;
        PlanetDhd.stand(level, box, origin.offset(cell.x(), cell.y(), cell.z()), FACING,
                new UUID(origin.asLong(), gateId.value().getLeastSignificantBits()).hashCode(),
                List.of(EARTH));
    }
}
