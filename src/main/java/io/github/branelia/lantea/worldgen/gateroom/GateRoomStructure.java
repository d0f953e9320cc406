package io.github.branelia.lantea.worldgen.gateroom;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.gateroom.GateRoomLayout;
import io.github.branelia.lantea.core.site.Footprint;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Places a gate room at the middle of its chunk, its floor and stair mouth fit
 * to the ground there.
 */
public final class GateRoomStructure extends Structure {

    public static final MapCodec<GateRoomStructure> CODEC = simpleCodec(GateRoomStructure::new);

    /** The longest stair the fit may choose. */
    private static final int LONGEST_STAIR = 48;

    /** Ground reserved for a room with the longest stair, grown by a margin. */
    public static final Footprint FOOTPRINT =
            Footprint.under(GateRoomLayout.build(LONGEST_STAIR, 0L).bounds())
                    .grow(8);

    /** Surface probes around the origin; the lowest one gives the ground over the hall. */
    private static final int[][] OVER_THE_HALL = {{0, 0}, {-7, -13}, {7, -13}, {-7, 8}, {7, 8}};

    public GateRoomStructure(final StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        final ChunkPos chunk = context.chunkPos();
        // The middle block of the chunk, chunk * 16 + 8; chunk 2 gives x = 40.
        final int x = chunk.getMiddleBlockX();
        final int z = chunk.getMiddleBlockZ();

        final GateRoomLayout.Fit fit =
                fit(context.chunkGenerator(), context.heightAccessor(), context.randomState(), x, z);

        final BlockPos origin = new BlockPos(x, fit.floor(), z);

        return Optional.of(new GenerationStub(origin,
                builder -> builder.addPiece(new GateRoomPiece(origin, fit.mouth()))));
    }

    /**
     * Fits a gate room to the ground: the lowest surface over the hall and the
     * surface along z decide the floor and the stair mouth. The floor is kept
     * above the bottom of the world.
     */
    public static GateRoomLayout.Fit fit(
            final ChunkGenerator generator,
            final LevelHeightAccessor height,
            final RandomState random,
            final int x,
            final int z) {
        // Starting at MAX_VALUE lets the first probe set the minimum. Surfaces of 70, 72, 68, 75
        // and 71 give 68.
        int overHall = Integer.MAX_VALUE;

        for (final int[] point : OVER_THE_HALL) {
            overHall = Math.min(overHall, surface(generator, height, random, x + point[0], z + point[1]));
        }

        // The stair is fit against surfaces sampled along z through the origin column.
        final var fit = GateRoomLayout.fit(
                overHall, dz -> surface(generator, height, random, x, z + dz), LONGEST_STAIR);

        // The floor is at least min build height + 3; with a minimum of -64, it is at least -61.
        int floor = Math.max(fit.floor(), height.getMinBuildHeight() + 2 + 1);

        // Raising the floor leaves the fitted mouth unchanged.
        return new GateRoomLayout.Fit(floor, fit.mouth());
    }

    private static int surface(
            final ChunkGenerator generator,
            final LevelHeightAccessor height,
            final RandomState random,
            final int x,
            final int z) {
        // This is the first free height above the world-gen surface, taken from noise.
        return generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.GATE_ROOM.get();
    }
}
