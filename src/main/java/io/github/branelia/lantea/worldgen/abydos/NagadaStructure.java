package io.github.branelia.lantea.worldgen.abydos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.abydos.NagadaTurn;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The town of Nagada, started in the chunk holding the site centre recorded in
 * {@link NagadaSites}, seated on the median surface around that centre and turned to
 * face the temple.
 */
public final class NagadaStructure extends Structure {

    public static final MapCodec<NagadaStructure> CODEC = simpleCodec(NagadaStructure::new);

    /** Mixed into the world seed to seed the town plan. */
    private static final long PLAN_SALT = 0x4e414741444131L; // NAGADA1

    /** The surface is sampled on a square grid this far out from the centre, at this
     *  spacing, and the median is taken. */
    private static final int READ_REACH = 40;
    private static final int READ_STEP = 10;

    public NagadaStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // With no recorded site, no town is generated.
        Optional<NagadaSites.Town> site = NagadaSites.of(ctx.chunkGenerator());
        if (site.isEmpty()) return Optional.empty();

        // Here temple holds the site centre; the site's temple column is read at toFace below.
        Planet.Column temple = site.get().centre();
        // This is the same chunk test as NagadaPlacement, so the placement and the start chunk
        // agree.
        if (SectionPos.blockToSectionCoord(temple.x()) != ctx.chunkPos().x
                || SectionPos.blockToSectionCoord(temple.z()) != ctx.chunkPos().z) {
            return Optional.empty();
        }

        // (40 / 10 * 2 + 1)^2 = 9 * 9 = 81 samples, and the median is samples[40]. READ_REACH must
        // be a multiple of READ_STEP, or the loop runs more times than the array holds.
        int[] samples = new int[(READ_REACH / READ_STEP * 2 + 1) * (READ_REACH / READ_STEP * 2 + 1)];
        int n = 0;
        for (int dx = -READ_REACH; dx <= READ_REACH; dx += READ_STEP) {
            for (int dz = -READ_REACH; dz <= READ_REACH; dz += READ_STEP) {
                samples[n++] = ctx.chunkGenerator().getFirstOccupiedHeight(temple.x() + dx, temple.z() + dz,
                        Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
            }
        }
        Arrays.sort(samples);
        // The street at origin.y - 1 lands on the median surface.
        BlockPos origin = new BlockPos(temple.x(), samples[samples.length / 2] + 1, temple.z());

        int turns = NagadaTurn.toFace(temple, site.get().temple());
        // The same world seed always gives the same plan seed, which is also the key of
        // NagadaPiece's plan cache.
        long seed = ctx.seed() ^ PLAN_SALT;
        return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(new NagadaPiece(origin, turns, seed))));
    }

    @Override
    public StructureType<?> type() { return LanteaStructures.NAGADA.get(); }
}
