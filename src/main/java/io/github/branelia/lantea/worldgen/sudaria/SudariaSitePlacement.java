package io.github.branelia.lantea.worldgen.sudaria;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.brotherhood.SudariaCatacombs;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Keeps Sudaria's scatter off built ground and the catacomb mouth, and sorts it between the
 * meadow and the rest of the town.
 */
public final class SudariaSitePlacement extends PlacementFilter {

    /**
     * Margin runs 0 to 64. Meadow and open default to false, which gives plain scatter.
     */
    public static final MapCodec<SudariaSitePlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.intRange(0, 64).fieldOf("margin").forGetter(p -> p.margin),
                    Codec.BOOL.optionalFieldOf("meadow", false).forGetter(p -> p.meadow),
                    Codec.BOOL.optionalFieldOf("open", false).forGetter(p -> p.open)
            ).apply(instance, SudariaSitePlacement::new)
    );

    /** Radius around the gate kept clear of meadow and open scatter. */
    private static final double GATE_CLEAR = 24.0;

    // Block position of the gate.
    private static final int GATE_X = -114;
    private static final int GATE_Z = 99;

    private final int margin;
    private final boolean meadow;
    private final boolean open;

    public SudariaSitePlacement(int margin, boolean meadow, boolean open) {
        this.margin = margin;
        this.meadow = meadow;
        this.open = open;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        // The built-ground and catacomb-mouth checks apply to every kind of scatter, before the
        // meadow rule.
        if (SettlementPlan.nearBuilt(x, z, margin)) {
            return false;
        }
        if (SudariaCatacombs.atMouth(context.getLevel().getLevel(), x, z)) {
            return false;
        }
        // Plain scatter keeps out of the meadow.
        if (!open && !meadow) {
            // Plain scatter is neither open nor meadow; it is placed only outside the meadow.
            return !SettlementPlan.meadow(x, z);
        }
        // Meadow scatter stays in the meadow, open scatter goes anywhere; both keep clear of the gate.
        return (open || SettlementPlan.meadow(x, z))
                && Math.hypot(x - GATE_X, z - GATE_Z) >= GATE_CLEAR;
    }

    @Override
    public PlacementModifierType<?> type() {
        return LanteaStructures.SUDARIA_SITE.get();
    }
}
