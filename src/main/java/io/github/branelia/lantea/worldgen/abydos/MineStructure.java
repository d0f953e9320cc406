package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.abydos.MineLayout;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Arrays;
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
 * One excavated mine, placed at the middle of its chunk and seated on the surface read
 * across its rim.
 */
public final class MineStructure extends Structure {

    /**
     * The codec has no fields of its own; it carries only the common structure settings.
     */
    public static final MapCodec<MineStructure> CODEC = simpleCodec(MineStructure::new);

    public MineStructure(StructureSettings settings) { super(settings); }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos chunk = ctx.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        BlockPos origin = new BlockPos(x, rim(ctx.chunkGenerator(), ctx.heightAccessor(), ctx.randomState(), x, z), z);
        // The piece is built at the same origin as the stub, so the mine's floor sits at the
        // height returned by rim.
        return Optional.of(new GenerationStub(origin, b -> b.addPiece(new MinePiece(origin))));
    }

    /** Sample points across the rim: the centre, four corners and four edge midpoints,
     *  as fractions of the pit's half-extents. */
    private static final double[][] ROUND_THE_RIM = {
            {0, 0},
            {-0.7, -0.7}, {0.7, -0.7}, {-0.7, 0.7}, {0.7, 0.7},
            {0, -1}, {0, 1}, {-1, 0}, {1, 0},
    };

    /** Floor height for a mine: one above the median surface read across the rim, but
     *  never below a fixed distance over the bottom of the world. */
    public static int rim(ChunkGenerator gen, LevelHeightAccessor world, RandomState rnd, int cx, int cz) {
        int[] h = new int[ROUND_THE_RIM.length];
        for (int i = 0; i < h.length; i++) {
            // The sample offsets are scaled to a 17 by 13 half-extent. For example, {0.7, -0.7}
            // gives dx = round(11.9) = 12 and dz = round(-9.1) = -9.
            int x = cx + (int) Math.round(ROUND_THE_RIM[i][0] * MineLayout.RIM_X);
            int z = cz + (int) Math.round(ROUND_THE_RIM[i][1] * MineLayout.RIM_Z);
            h[i] = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, world, rnd);
        }
        Arrays.sort(h);
        // With nine samples this is h[4], the fifth lowest. One or two outlying columns cannot
        // move it.
        int surface = h[h.length / 2];
        // The floor is never lower than 26 above the bottom of the world. With a minimum build
        // height of -64, that floor is -38.
        return Math.max(surface + 1, world.getMinBuildHeight() - MineLayout.FLOOR + 2);
    }

    @Override
    public StructureType<?> type() { return LanteaStructures.ABYDOS_MINE.get(); }
}
