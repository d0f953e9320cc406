/*
 * Generates the camp when the current chunk holds the column stored for this chunk generator.
 * findGenerationPoint reads that column from CampSites, returns nothing for any other chunk or
 * when none is stored, and asks CampSite.floor for a floor height, supplying ground heights from
 * GateSites.ground. The result is a stub with a single CampPiece at the column's x and z and that
 * floor height. This uses the generator-keyed entry, while CampPlacement uses the state-keyed one,
 * and CampSites.keep fills both.
 */
package io.github.branelia.lantea.worldgen.nox;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.nox.CampSite;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.GateSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Nox wild camp, generated from the column recorded in {@link CampSites}
 * for the chunk generator, in the chunk that column lies in.
 */
public final class CampStructure extends Structure {

    public static final MapCodec<CampStructure> CODEC = simpleCodec(CampStructure::new);

    public CampStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Read by generator rather than structure state, because that is the key the generation
        // context supplies.
        Optional<Planet.Column> found = CampSites.of(context.chunkGenerator());
        if (found.isEmpty()) return Optional.empty();

        Planet.Column centre = found.get();
        // Any chunk other than the column's own is refused, so the camp is built only once.
        if (SectionPos.blockToSectionCoord(centre.x()) != context.chunkPos().x
                || SectionPos.blockToSectionCoord(centre.z()) != context.chunkPos().z) {
            return Optional.empty();
        }

        // CampSite.floor is given a sampler that returns the generator's ground height at any
        // column it asks about.
        int floor = CampSite.floor(centre,
                (ax, az) -> GateSites.ground(context.chunkGenerator(), context.heightAccessor(),
                        context.randomState(), ax, az));
        BlockPos origin = new BlockPos(centre.x(), floor, centre.z());
        // The world seed is stored in the piece, and the fir randoms are later derived from it.
        long seed = context.seed();
        return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(new CampPiece(origin, seed))));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.NOX_CAMP.get();
    }
}
