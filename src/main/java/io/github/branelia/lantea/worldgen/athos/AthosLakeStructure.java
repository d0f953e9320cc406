package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.athos.CampLake;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The lake, one piece per tile it touches, each clipped to its tile and to the lake's extent around the camp square.
 */
public final class AthosLakeStructure extends Structure {

    public static final MapCodec<AthosLakeStructure> CODEC = simpleCodec(AthosLakeStructure::new);

    public AthosLakeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // These arguments must match the ones AthosLakePlacement passes to tileTouches.
        BlockPos square = AthosCampStructure.square(context, 600, 8);

        // The tile in blocks: eight chunks a side.
        int tile = CampLake.TILE_CHUNKS * 16;
        // Margin around the lake's extent for the levelled ground.
        int ease = (int) Math.ceil(CampLake.EASE);
        // The piece covers the part of the lake's extent inside this tile.
        int tileX = Math.floorDiv(context.chunkPos().x, CampLake.TILE_CHUNKS) * tile;
        // floorDiv keeps negative chunks in the right tile: chunk x -3 gives tile -1, so tileX is
        // -128.
        int tileZ = Math.floorDiv(context.chunkPos().z, CampLake.TILE_CHUNKS) * tile;
        // The piece spans the lake's extent plus the margin, clipped to this tile.
        int x0 = Math.max(tileX, square.getX() + CampLake.minX() - ease);
        int z0 = Math.max(tileZ, square.getZ() + CampLake.minZ() - ease);
        int x1 = Math.min(tileX + tile - 1, square.getX() + CampLake.maxX() + ease);
        int z1 = Math.min(tileZ + tile - 1, square.getZ() + CampLake.maxZ() + ease);
        // The tile misses the lake's extent plus margin, so no piece is made.
        if (x0 > x1 || z0 > z1) return Optional.empty();

        // The start sits in the starting chunk; the piece keeps the square as its origin.
        BlockPos start = new BlockPos(context.chunkPos().getMiddleBlockX(), square.getY(), context.chunkPos().getMiddleBlockZ());
        return Optional.of(new GenerationStub(start, builder -> builder.addPiece(new AthosLakePiece(square, x0, z0, x1, z1))));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.ATHOS_LAKE.get();
    }
}
