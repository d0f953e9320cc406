package io.github.branelia.lantea.server.arkhan;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;
import io.github.branelia.lantea.worldgen.arkhan.RuinsSites;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Mints the ruins site of Arkhan's Planet when the dimension loads and the planet is reachable, and keeps the ruins declared to the chunk generator.
 */
public final class ArkhanSites {

    /**
     * Its location string is also the planet name passed to PlanetLoader.reachable.
     */
    public static final ResourceKey<Level> ARKHAN = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("lantea", "arkhan")
    );

    private static final Logger LOGGER = LogUtils.getLogger();
    // The key of the ruins column in the planet's places.
    private static final String RUINS = "Ruins";

    private ArkhanSites() {
    }

    /**
     * The ruins column of this planet; empty while the dimension is not loaded or the site has not been minted.
     */
    public static java.util.Optional<Planet.Column> ruins(MinecraftServer server) {
        // Empty when the level is not loaded and also when no ruins column is stored.
        ServerLevel level = server.getLevel(ARKHAN);
        return level == null
                ? java.util.Optional.empty()
                : java.util.Optional.ofNullable(
                PlanetSites.column(PlanetSites.of(level).places(), RUINS));
    }

    /**
     * Mints the ruins column once the gate is known and declares the ruins to the generator. Idempotent: every step only fills what is missing.
     */
    public static void onLevelLoad(LevelEvent.Load event) {
        // Client levels, other dimensions and an unreachable planet all leave the places
        // untouched.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(ARKHAN)
                || !PlanetLoader.reachable(ARKHAN.location().toString())) {
            return;
        }
        PlanetSites sites = PlanetSites.of(level);
        CompoundTag places = sites.places();
        // Minted once at a fixed offset from the gate, then kept.
        Planet.Column ruins = PlanetSites.column(places, RUINS);
        java.util.Optional<Planet.Column> gate = sites.gate();
        // With no gate known yet nothing is minted, and the ruins are not declared on this load. A
        // later load with a known gate mints them.
        if (ruins == null && gate.isPresent()) {
            ruins = new Planet.Column(
                    gate.get().x() + SiteLayout.RUINS.x(),
                    gate.get().z() + SiteLayout.RUINS.z());
            places.put(RUINS, PlanetSites.column(ruins));
            sites.setDirty();
            LOGGER.info("The ruins of Arkhan's Planet lie at {} {}", ruins.x(), ruins.z());
        }
        // Declared again on every load.
        if (ruins != null) {
            // This covers a freshly minted column and one read back from the places alike.
            RuinsSites.keep(
                    level.getChunkSource().getGeneratorState(),
                    level.getChunkSource().getGenerator(),
                    ruins
            );
        }
    }
}
