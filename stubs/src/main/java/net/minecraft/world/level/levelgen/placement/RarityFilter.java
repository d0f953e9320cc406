// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Keeps the position once in so many times. */
public class RarityFilter extends PlacementFilter {
    public static final MapCodec<RarityFilter> CODEC = Codec.intRange(1, Integer.MAX_VALUE).fieldOf("chance").xmap(RarityFilter::new, filter -> filter.chance);
    private final int chance;

    private RarityFilter(int chance) { this.chance = chance; }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) { return random.nextFloat() < 1.0F / chance; }

    @Override
    public PlacementModifierType<?> type() { return PlacementModifierType.RARITY_FILTER; }
}
