/*
 * Always yields one generation stub, at the plaza's x and z and height 75, holding a single
 * village piece. It reads nothing from the generation context, so where and whether the village
 * appears is left to its placement.
 */
package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.pxy887.VillagePlan;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * PXY-887's village, generated as a single {@link Pxy887VillagePiece} started at a fixed fire position.
 *
 * <p>Which block goes where is {@link io.github.branelia.lantea.core.pxy887.VillagePlan}'s.</p>
 */
public final class Pxy887VillageStructure extends Structure {

    public static final MapCodec<Pxy887VillageStructure> CODEC = simpleCodec(Pxy887VillageStructure::new);

    public Pxy887VillageStructure(final Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(final Structure.GenerationContext context) {
        final BlockPos fire =
                new BlockPos(VillagePlan.PLAZA_X, 75, VillagePlan.PLAZA_Z);
        // The stub's position only marks where the structure starts; every block comes from the
        // piece's plan.
        return Optional.of(new Structure.GenerationStub(fire, builder -> builder.addPiece(new Pxy887VillagePiece())));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.PXY887_VILLAGE.get();
    }
}
