package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.abydos.MapRoomPlan;
import io.github.branelia.lantea.core.abydos.NagadaTurn;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The map room structure.
 *
 * <p>Its placement only admits the chunk holding the recorded site, and
 * {@link #findGenerationPoint} checks that chunk again, so the room is built
 * once however many chunks {@code postProcess} then stamps.
 */
public final class MapRoomStructure extends Structure {

    public static final MapCodec<MapRoomStructure> CODEC = simpleCodec(MapRoomStructure::new);

    // The ground is surveyed on a spaced grid, and the room is sunk below the
    // lowest reading.
    private static final int READ_STEP = 4;

    public MapRoomStructure(final StructureSettings settings) {
        super(settings);
    }

    /**
     * Where the room stands, how it is turned to face the temple, and how long
     * its tunnel is.
     */
    public record Placed(BlockPos origin, int turns, int tunnel) {

        /** Maps a room cell into the world, turned about the plan's centre. */
        public BlockPos world(final MapRoomPlan.Cell cell) {
            final int[] offset = NagadaTurn.turn(
                    cell.x() - MapRoomPlan.CENTRE.x(), cell.z() - MapRoomPlan.CENTRE.z(), this.turns);
            return this.origin.offset(offset[0], cell.y(), offset[1]);
        }

        /** The tunnel's doorway in the world. */
        public BlockPos doorway() {
            return this.world(MapRoomPlan.doorway(this.tunnel));
        }
    }

    /** Places the room as worldgen does. */
    public static Placed place(
            final MapRoomSites.Room room, final ChunkGenerator generator,
            final LevelHeightAccessor heights, final RandomState random) {
        final Planet.Column centre = room.centre();
        final int turns = NagadaTurn.toFace(centre, room.temple());

        int lowest = Integer.MAX_VALUE;
        // Readings fall at x -3, 1, 5, 9, 13, 17 and at z -3, 1, 5, 9, 13 and 15 (17 clamped to
        // 15), which gives 36 columns.
        for (int x = MapRoomPlan.SHELL_WEST; x <= 20; x += READ_STEP) {
            for (int z = MapRoomPlan.SHELL_NORTH; z <= 18; z += READ_STEP) {
                lowest = Math.min(lowest, ground(generator, heights, random, centre, turns,
                        Math.min(x, MapRoomPlan.SHELL_EAST), Math.min(z, MapRoomPlan.SHELL_SOUTH)));
            }
        }
        // For example, a lowest reading of 70 puts the floor at 60.
        final int floor = lowest - 10;

        // The tunnel's length is decided from the ground the hall must cross,
        // measured above the floor.
        final int tunnel = MapRoomPlan.tunnel(step -> {
            final MapRoomPlan.Cell over = MapRoomPlan.step(step);
            return ground(generator, heights, random, centre, turns, over.x(), over.z()) - floor;
        });

        return new Placed(new BlockPos(centre.x(), floor, centre.z()), turns, tunnel);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        final Optional<MapRoomSites.Room> room = MapRoomSites.of(context.chunkGenerator());
        if (room.isEmpty()) {
            return Optional.empty();
        }

        final Planet.Column centre = room.get().centre();
        final ChunkPos chunk = context.chunkPos();
        // This repeats the placement's chunk test, so only the chunk holding the centre yields a
        // stub.
        if (SectionPos.blockToSectionCoord(centre.x()) != chunk.x
                || SectionPos.blockToSectionCoord(centre.z()) != chunk.z) {
            return Optional.empty();
        }

        // The survey runs once, here; the piece saves its result instead of reading the ground
        // again per chunk.
        final Placed placed = place(room.get(), context.chunkGenerator(), context.heightAccessor(),
                context.randomState());
        return Optional.of(new GenerationStub(placed.origin(),
                builder -> builder.addPiece(new MapRoomPiece(placed.origin(), placed.turns(), placed.tunnel()))));
    }

    /**
     * The ground at a plan cell, read at the column the cell lands on once the
     * room is turned.
     */
    private static int ground(
            final ChunkGenerator generator, final LevelHeightAccessor heights, final RandomState random,
            final Planet.Column centre, final int turns, final int x, final int z) {
        final int[] offset = NagadaTurn.turn(
                x - MapRoomPlan.CENTRE.x(), z - MapRoomPlan.CENTRE.z(), turns);
        // WORLD_SURFACE_WG is read from the generator's terrain, before any structure is placed.
        return generator.getFirstOccupiedHeight(
                centre.x() + offset[0], centre.z() + offset[1], Heightmap.Types.WORLD_SURFACE_WG, heights, random);
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.MAP_ROOM.get();
    }
}
