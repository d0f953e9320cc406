package io.github.branelia.lantea.worldgen.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.worldgen.nox.CampSites;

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
 * Keeps placements clear of the planet's gate within {@code gate} blocks and,
 * when {@code camp} is above zero, clear of the camp site within {@code camp}
 * blocks.
 */
public final class KeepClearPlacement extends PlacementFilter {

    /**
     * Both reaches are limited to 0 to 256 blocks.
     */
    public static final MapCodec<KeepClearPlacement> CODEC = RecordCodecBuilder.mapCodec(
        inst -> inst.group(
            // Clear reach around the gate.
            Codec.intRange(0, 256)
                .fieldOf("gate").forGetter(p -> p.gate),
            // Clear reach around the camp; zero leaves camps unchecked.
            Codec.intRange(0, 256)
                .optionalFieldOf("camp", 0).forGetter(p -> p.camp)
        ).apply(inst, KeepClearPlacement::new)
    );

    private final int gate;
    private final int camp;

    public KeepClearPlacement(int gate, int camp) {
        this.gate = gate;
        this.camp = camp;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        Optional<Planet.Column> standing = gate(context.getLevel());
        // Even a gate reach of zero rejects the gate column itself, since a distance of zero is
        // within zero.
        if (standing.isPresent() && within(pos, standing.get(), gate)) return false;
        // A camp reach of zero skips the camp lookup altogether.
        Optional<Planet.Column> kept = camp > 0 ? CampSites.of(context.generator()) : Optional.empty();
        return kept.isEmpty() || !within(pos, kept.get(), camp);
    }

    /** Whether the position lies within reach of the column. */
    private static boolean within(BlockPos pos, Planet.Column column, int reach) {
        long dx = pos.getX() - column.x();
        long dz = pos.getZ() - column.z();
        // Widened to long so the squares cannot overflow. The boundary counts as inside: dx 3 and
        // dz 4 with reach 5 give 25 <= 25.
        return dx * dx + dz * dz <= (long) reach * reach;
    }

    /** Where this world's gate stands. Empty for a dimension that is not a
     *  planet's, for a planet without a named gate column, and when the
     *  planet has no gate structure. */
    public static Optional<Planet.Column> gate(WorldGenLevel level) {
        ServerLevel server = level.getLevel();
        Optional<Planet> planet = PlanetLoader.current().byDimension(
            server.dimension().location().toString());
        Optional<Planet.Column> named = planet.flatMap(Planet::gate)
            .flatMap(Planet.Gate::column);
        if (named.isEmpty()) return Optional.empty();
        // GateSites remembers the answer, so only the first placement on a world pays for the
        // search.
        return PlanetGateStructure.of(server.registryAccess(), planet.get().id()).map(structure -> {
            ServerChunkCache chunks = server.getChunkSource();
            return GateSites.gate(
                level.getSeed(), planet.get().id(), named.get(),
                structure.house(), chunks.getGenerator(), level, chunks.randomState());
        });
    }

    @Override
    public PlacementModifierType<?> type() {
        return LanteaStructures.KEEP_CLEAR.get();
    }
}
