package io.github.branelia.lantea.worldgen.sudaria;

import io.github.branelia.lantea.server.brotherhood.SudariaCatacombs;
import io.github.branelia.lantea.server.brotherhood.SudariaLand;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Builds Sudaria's catacombs and land for each chunk as a feature.
 */
public final class SudariaLandFeature extends Feature<NoneFeatureConfiguration> {

    public SudariaLandFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        BlockPos origin = context.origin();
        // The arithmetic shift floors, so x -1 falls in chunk -1, not 0.
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;

        // The catacombs are built first; the land only where this chunk belongs to it.
        boolean claimed = SudariaCatacombs.build(context.level(), cx, cz);
        if (!SudariaLand.holds(cx, cz)) {
            // Outside the land, the result reports only whether the catacombs placed anything.
            return claimed;
        }

        SudariaLand.of(context.level(), context.chunkGenerator()).build(context.level(), cx, cz);
        return true;
    }
}
