package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.athos.CampWay;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The camp way, one piece per chunk AthosWayPlacement picks, centred on that chunk's middle column
 * where the path's middle crosses it.
 */
public final class AthosWayStructure extends Structure {

    public static final MapCodec<AthosWayStructure> CODEC = simpleCodec(AthosWayStructure::new);

    public AthosWayStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The same middle column AthosWayPlacement tested the path at.
        int middle = context.chunkPos().getMiddleBlockX();
        int z = (int) Math.floor(CampWay.pathMiddle(middle));
        // OCEAN_FLOOR_WG ignores water, so the piece's height follows the ground under a lake too.
        int y = context.chunkGenerator().getFirstOccupiedHeight(middle, z,
                Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState());
        return Optional.of(new GenerationStub(new BlockPos(middle, y, z),
                builder -> builder.addPiece(new AthosWayPiece(middle, y))));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.ATHOS_WAY.get();
    }
}
