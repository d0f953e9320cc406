package io.github.branelia.lantea.worldgen.outpost;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.outpost.OutpostLayout;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Ancient Outpost. The structure does not settle on the surface where it lands: its floor is
 * dropped a fixed depth below the lower of the surface over the hall and the surface over the
 * shaft, though never into the bottom of the world, and the shaft is made tall enough to reach
 * back up out of the ground.
 */
public final class OutpostStructure extends Structure {

    /** How far below the lower of the two surface readings the floor of the build sits, blocks. */
    static final int DEPTH = 30;

    public static final MapCodec<OutpostStructure> CODEC = simpleCodec(OutpostStructure::new);

    public OutpostStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();

        /* The surface is read over the hall and over the shaft, and the floor of the build is
         * set below the lower of the two. */
        OutpostLayout.Cell shaft = OutpostLayout.shaft();
        int overHall = surface(context, x, z);
        int overShaft = surface(context, x + shaft.x(), z + shaft.z());
        // Example: 70 over the hall and 64 over the shaft give a floor of 64 - 30 = 34.
        int floor = Math.min(overHall, overShaft) - DEPTH;
        // The floor never sits lower than three above the bottom of the world; with a bottom of
        // -64 that is -61, even if the ground reading was lower.
        floor = Math.max(floor, context.heightAccessor().getMinBuildHeight() + 2 + 1);

        /* How tall the shaft must be to stand three blocks above the surface over it, at least 11. */
        int shaftTop = Math.max(overShaft + 3 - floor, 11);

        // The piece is built from the buried floor, and the shaft height is measured up from it.
        BlockPos origin = new BlockPos(x, floor, z);
        // The stub stands at the surface over the hall, not at the floor the piece is built from.
        BlockPos stub = new BlockPos(x, overHall, z);
        return Optional.of(new GenerationStub(stub, builder ->
            builder.addPiece(new OutpostPiece(origin, shaftTop))));
    }

    private static int surface(GenerationContext context, int x, int z) {
        return context.chunkGenerator().getFirstOccupiedHeight(
            x, z, Heightmap.Types.WORLD_SURFACE_WG,
            context.heightAccessor(), context.randomState());
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.OUTPOST.get();
    }
}
