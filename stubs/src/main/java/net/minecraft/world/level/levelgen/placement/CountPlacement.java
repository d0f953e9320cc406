// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

/** The position, repeated as many times as the count draws. */
public class CountPlacement extends PlacementModifier {
    /**
     * Any count provider is accepted here; the game's codec limits the count to 0 through 256.
     */
    public static final MapCodec<CountPlacement> CODEC = IntProvider.CODEC.fieldOf("count").xmap(CountPlacement::new, placement -> placement.count);
    private final IntProvider count;

    private CountPlacement(IntProvider count) { this.count = count; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return IntStream.range(0, count.sample(random)).mapToObj(i -> pos);
    }

    @Override
    public PlacementModifierType<?> type() { return PlacementModifierType.COUNT; }
}
