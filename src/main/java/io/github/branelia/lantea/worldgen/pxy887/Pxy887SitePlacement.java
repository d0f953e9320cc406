/*
 * Rejects any feature position whose block column the PXY-887 valley marks to be kept clear. There
 * is one shared instance, and its codec is a unit codec that always decodes to that instance, so
 * the filter carries no settings.
 */
package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Drops any position that falls inside the area the PXY-887 valley keeps clear.
 */
public final class Pxy887SitePlacement extends PlacementFilter {

    public static final Pxy887SitePlacement INSTANCE = new Pxy887SitePlacement();
    public static final MapCodec<Pxy887SitePlacement> CODEC = MapCodec.unit(() -> INSTANCE);

    private Pxy887SitePlacement() {}

    @Override
    protected boolean shouldPlace(PlacementContext ctx, RandomSource random, BlockPos pos) {
        // Only x and z reach keepClear, so every height in a kept-clear column is rejected alike.
        return !Pxy887Ground.valley().keepClear(pos.getX(), pos.getZ());
    }

    @Override
    public PlacementModifierType<?> type() {
        return LanteaStructures.PXY887_SITE.get();
    }
}
