// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/** The position moved to the height of its column's heightmap; dropped where the column is empty. */
public class HeightmapPlacement extends PlacementModifier {
    public static final MapCodec<HeightmapPlacement> CODEC = Codec.STRING.xmap(Heightmap.Types::valueOf, Heightmap.Types::name).fieldOf("heightmap")
            .xmap(HeightmapPlacement::new, placement -> placement.heightmap);
    private final Heightmap.Types heightmap;

    private HeightmapPlacement(Heightmap.Types heightmap) { this.heightmap = heightmap; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.getHeight(heightmap, pos.getX(), pos.getZ());
        return y > context.getMinBuildHeight() ? Stream.of(pos.atY(y)) : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> type() { return PlacementModifierType.HEIGHTMAP; }
}
