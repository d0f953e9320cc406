/*
 * Finds the Nox camp's column on P3X-774 and keeps it in the planet's stored sites. When the level
 * loads, onLevelLoad searches from the gate at most once per world and records that a search ran.
 * On any load where a camp column is known, it passes that column to CampSites for world
 * generation. camp() lets other code read the stored column.
 */
package io.github.branelia.lantea.server.nox;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.nox.CampSite;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;
import io.github.branelia.lantea.worldgen.nox.CampSites;
import io.github.branelia.lantea.worldgen.planet.GateSites;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * The Nox's camp site on P3X-774.
 *
 * <p>The site is searched for once near the stargate when the level loads, stored with the planet's
 * sites, and handed to {@link CampSites} so the camp is generated there.
 */
public final class NoxSites {

    public static final ResourceKey<Level> NOX =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "nox"));

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String CAMP = "Camp";
    private static final String CAMP_SEARCH = "CampSearch";

    private NoxSites() {}

    /** The camp's column, once it has been found. */
    public static Optional<Planet.Column> camp(MinecraftServer server) {
        ServerLevel level = server.getLevel(NOX);
        // If the Nox level does not exist on this server, there is no camp.
        return level == null ? Optional.empty()
                : Optional.ofNullable(PlanetSites.column(PlanetSites.of(level).places(), CAMP));
    }

    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(NOX)) {
            return;
        }
        // Planets that cannot be reached are left with no search and no camp.
        if (!PlanetLoader.reachable(NOX.location().toString())) {
            return;
        }
        PlanetSites sites = PlanetSites.of(level);
        CompoundTag places = sites.places();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        Optional<Planet.Column> gate = sites.gate();

        Planet.Column camp = PlanetSites.column(places, CAMP);
        // This needs three things: no camp stored yet, no earlier search recorded, and a known
        // gate. With no gate, nothing is recorded, so the search runs on the next load.
        if (camp == null && places.getInt(CAMP_SEARCH) < 1 && gate.isPresent()) {
            long started = System.nanoTime();
            Planet.Column from = gate.get();
            CampSite.Ground ground = (x, z) -> GateSites.ground(generator, level, random, x, z);
            // The search checks which chunks have already been written to disk.
            ChunksOnDisk claimed = new ChunksOnDisk(level);
            Optional<Planet.Column> site = CampSite.find(from, ground, claimed::exists);
            site.ifPresent(column -> places.put(CAMP, PlanetSites.column(column)));
            // The search is recorded even when it finds nothing, so a later load does not search
            // again and no camp is placed.
            places.putInt(CAMP_SEARCH, 1);
            sites.setDirty();
            long elapsed = (System.nanoTime() - started) / 1_000_000;
            if (site.isPresent()) {
                LOGGER.info("The Nox will camp at {} {} ({} ms)", site.get().x(), site.get().z(), elapsed);
            } else {
                LOGGER.warn("P3X-774 has no ungenerated ground left near its gate; the Nox will not camp in this world ({} ms)", elapsed);
            }
            // A site found here is passed to CampSites on this same load.
            camp = site.orElse(null);
        }
        if (camp != null) {
            // This runs on every load, not only the load that found the site, so the site reaches
            // this load's generator state.
            CampSites.keep(level.getChunkSource().getGeneratorState(), generator, camp);
        }

    }

}
