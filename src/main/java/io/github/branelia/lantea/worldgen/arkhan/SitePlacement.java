/*
 * Filters feature placement so nothing lands in the jumper clearing's open ground. For each level
 * it resolves the gate column once and caches it together with that level. The column comes from
 * the planet registered for the dimension, that planet's declared gate column, the gate
 * structure's house and GateSites. shouldPlace then rejects a position whose offset from the gate
 * column SiteLayout.open reports as open, with the ground widened by margin. When there is no
 * planet, no declared column or no gate structure, every position passes.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.worldgen.planet.GateSites;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Vetoes positions inside the jumper clearing's open ground, measured from the
 * resolved gate column and widened by {@code margin}. Positions pass when the
 * level has no resolved gate.
 */
public final class SitePlacement extends PlacementFilter {

    /**
     * The margin must lie between 0 and 16 and defaults to 0 when the field is absent.
     */
    public static final MapCodec<SitePlacement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(0, 16).optionalFieldOf("margin", 0).forGetter(placement -> placement.margin))
            .apply(instance, SitePlacement::new));

    private final int margin;
    /** The gate resolved for the last level seen; resolved again when the level changes. */
    private volatile Found found;

    /** Where the gate stands, resolved for one level. {@code gate} is empty when none could be resolved. */
    private record Found(ServerLevel level, Optional<Planet.Column> gate) {
    }

    public SitePlacement(final int margin) {
        this.margin = margin;
    }

    @Override
    protected boolean shouldPlace(final PlacementContext context, final RandomSource random, final BlockPos pos) {
        final ServerLevel level = context.getLevel().getLevel();

        // Reading the volatile field once into a local means the level check and the gate lookup
        // below use the same snapshot, even if another thread replaces the field in between.
        Found found = this.found;

        // Levels are compared by identity. Only one level is cached, so placement that alternates
        // between levels resolves the gate again on each switch.
        if (found == null || found.level() != level) {
            found = new Found(level, gate(context.getLevel()));
            this.found = found;
        }

        // Offsets are taken from the gate column. For example, pos x 105, z 210 with the gate at x
        // 100, z 200 asks open(5, 10, margin), and a true answer vetoes the position.
        return found.gate()
                .map(column -> !SiteLayout.open(pos.getX() - column.x(), pos.getZ() - column.z(), this.margin))
                .orElse(true);
    }

    private static Optional<Planet.Column> gate(final WorldGenLevel level) {
        final ServerLevel server = level.getLevel();

        // The planet is looked up by the dimension's full resource location string.
        final Optional<Planet> planet = PlanetLoader.current().byDimension(server.dimension().location().toString());
        final Optional<Planet.Column> declared = planet.flatMap(Planet::gate).flatMap(Planet.Gate::column);

        if (declared.isEmpty()) {
            return Optional.empty();
        }

        // Without a gate structure for the planet, the result stays empty and every position
        // passes. Otherwise GateSites works out the actual column from the seed, the declared
        // column and the house.
        return PlanetGateStructure.of(server.registryAccess(), planet.get().id()).map(gate -> {
            final ServerChunkCache chunks = server.getChunkSource();

            return GateSites.gate(level.getSeed(), planet.get().id(), declared.get(), gate.house(),
                    chunks.getGenerator(), level, chunks.randomState());
        });
    }

    @Override
    public PlacementModifierType<?> type() {
        return LanteaStructures.ARKHAN_SITE.get();
    }
}
