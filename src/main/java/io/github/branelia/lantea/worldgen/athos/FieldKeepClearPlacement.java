/*
 * Filters tree placements by the column of the candidate position. Without a known gate, only the
 * camp way is consulted. With a gate, the position is also shifted into field-layout coordinates
 * and checked against the layout, and both checks must pass.
 */
package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.athos.CampWay;
import io.github.branelia.lantea.core.athos.FieldLayout;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.KeepClearPlacement;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Rejects a trunk on the camp way and, where the gate is known, wherever the
 * field layout keeps clear.
 */
public final class FieldKeepClearPlacement extends PlacementFilter {

    /**
     * This singleton has no state, and its unit codec decodes back to it.
     */
    public static final FieldKeepClearPlacement INSTANCE = new FieldKeepClearPlacement();
    public static final MapCodec<FieldKeepClearPlacement> CODEC = MapCodec.unit(() -> INSTANCE);

    private FieldKeepClearPlacement() {
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        // The gate column comes from KeepClearPlacement for the level being generated.
        Optional<Planet.Column> gate = KeepClearPlacement.gate(context.getLevel());
        if (gate.isEmpty()) {
            // No gate: only the camp way is checked.
            return CampWay.trunkMayStand(pos.getX(), pos.getZ());
        }
        // The offset moves the layout so that its GATE point lands on the real gate. For example,
        // with the gate at x = 1000 and GATE.x = 200, mapX is 800, so world x = 1050 is checked as
        // layout x = 250.
        long mapX = gate.get().x() - FieldLayout.GATE.x();
        long mapZ = gate.get().z() - FieldLayout.GATE.z();
        // The layout check uses shifted coordinates, but the camp way check uses plain world
        // coordinates.
        return FieldLayout.treeMayStand(pos.getX() - mapX, pos.getZ() - mapZ)
                && CampWay.trunkMayStand(pos.getX(), pos.getZ());
    }

    @Override
    public PlacementModifierType<?> type() {
        return LanteaStructures.ATHOS_FIELD_CLEAR.get();
    }
}
