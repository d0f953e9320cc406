// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    /** A placement step written out with its "type". */
    public static final com.mojang.serialization.Codec<PlacementModifier> CODEC = net.minecraft.core.registries.BuiltInRegistries.PLACEMENT_MODIFIER_TYPE
            .byNameCodec().dispatch(PlacementModifier::type, PlacementModifierType::codec);

    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> type();
}
