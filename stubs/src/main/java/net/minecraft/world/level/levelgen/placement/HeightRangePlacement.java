// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** The position moved to a height the provider draws, in the world the generator lays out. */
public class HeightRangePlacement extends PlacementModifier {
    public static final MapCodec<HeightRangePlacement> CODEC = HeightProvider.CODEC.fieldOf("height").xmap(HeightRangePlacement::new, placement -> placement.height);
    private final HeightProvider height;

    private HeightRangePlacement(HeightProvider height) { this.height = height; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(pos.atY(height.sample(random, context.generator().getMinY(), context.generator().getGenDepth())));
    }

    @Override
    public PlacementModifierType<?> type() { return PlacementModifierType.HEIGHT_RANGE; }
}
