/*
 * Finds, stores and reads back where three Abydos sites stand: the naquadah mine, the village
 * Nagada and the Map Room. Each one is kept in the planet's saved places tag. When the Abydos
 * level loads, onLevelLoad reads or searches for the mine first, then the village, then the Map
 * Room, because each later search takes the earlier columns as input. Each stored or newly found
 * site is then handed to the worldgen side to be kept. The public lookups read the stored columns,
 * and the temple comes from the gate, for other server code.
 */
package io.github.branelia.lantea.server.abydos;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.abydos.MapRoomSite;
import io.github.branelia.lantea.core.abydos.NagadaSite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;
import io.github.branelia.lantea.worldgen.abydos.MapRoomSites;
import io.github.branelia.lantea.worldgen.abydos.MapRoomStructure;
import io.github.branelia.lantea.worldgen.abydos.NagadaSites;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Records where Abydos's mine, Nagada and the Map Room stand, searching when the Abydos level loads.
 *
 * <p>A search is recorded even when it comes up empty, so it is not run again on every load.
 */
public final class AbydosSites {

    /**
     * Dimension key that onLevelLoad compares against and that the lookups pass to getLevel.
     */
    public static final ResourceKey<Level> ABYDOS = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "abydos"));

    private static final Logger LOGGER = LogUtils.getLogger();

    // Keys in the planet's saved places. "NagadaSought" is the older flag read when no search count
    // is stored.
    private static final String MINE = "Mine";

    private static final String NAGADA = "Nagada";

    /**
     * Integer search count for Nagada; onLevelLoad writes 2 after any attempt, which stops further
     * searches.
     */
    private static final String NAGADA_SEARCH = "NagadaSearch";
    private static final String NAGADA_SOUGHT = "NagadaSought";
    private static final String MAP_ROOM = "MapRoom";
    /**
     * Integer marker for the Map Room search; getInt gives 0 when the key is absent, so a fresh
     * world searches once and writes 1.
     */
    private static final String MAP_ROOM_SEARCH = "MapRoomSearch";

    private AbydosSites() {}

    /** Where the village stands. Empty until it has been found. */
    public static Optional<Planet.Column> nagada(final MinecraftServer server) {
        // getLevel gives null when the Abydos level is not loaded, and the answer is then empty
        // rather than an error.
        final ServerLevel level = server.getLevel(ABYDOS);
        return level == null
                ? Optional.empty()
                : Optional.ofNullable(PlanetSites.column(PlanetSites.of(level).places(), NAGADA));
    }

    /** The Map Room's doorway, from its stored column and the temple; empty when either is unknown. */
    public static Optional<BlockPos> mapRoomDoorway(final ServerLevel level) {
        // The doorway is not stored: it is worked out again by placing the room from its stored
        // column and the temple with this level's generator and random state.
        final var room = PlanetSites.column(PlanetSites.of(level).places(), MAP_ROOM);
        final var temple = PlanetSites.of(level).gate();
        if (room == null || temple.isEmpty()) return Optional.empty();
        return Optional.of(MapRoomStructure.place(new MapRoomSites.Room(room, temple.get()),
                level.getChunkSource().getGenerator(), level, level.getChunkSource().randomState()).doorway());
    }

    /** Where the temple stands; empty when Abydos is not loaded. */
    public static Optional<Planet.Column> temple(final MinecraftServer server) {
        final ServerLevel level = server.getLevel(ABYDOS);
        return level == null ? Optional.empty() : PlanetSites.of(level).gate();
    }

    /**
     * Acts only on server-side loads of the Abydos dimension that PlanetLoader reports as
     * reachable; client levels and every other dimension return at once.
     */
    public static void onLevelLoad(final LevelEvent.Load event) {
        if (!(event.getLevel() instanceof final ServerLevel level)) return;
        if (!level.dimension().equals(ABYDOS) || !PlanetLoader.reachable(ABYDOS.location().toString())) return;

        final PlanetSites sites = PlanetSites.of(level);
        final CompoundTag places = sites.places();
        final ChunkGenerator generator = level.getChunkSource().getGenerator();
        final RandomState random = level.getChunkSource().randomState();

        // The mine first, since the Nagada search needs it.
        SiteSearch.Site mine = mine(places);
        // With no stored mine, SingleSites.locate searches for the structure. If nothing is found,
        // no mine is recorded and mine stays null, so the village search waits and the mine search
        // runs again on the next load.
        if (mine == null) {
            final Optional<SiteSearch.Site> found = SingleSites.locate(level, LanteaStructures.ABYDOS_MINE_KEY);
            if (found.isPresent()) {
                mine = found.get();
                final CompoundTag stored = PlanetSites.column(new Planet.Column(mine.blockX(), mine.blockZ()));
                stored.putBoolean("Suited", mine.suited());
                places.put(MINE, stored);
                sites.setDirty();
                LOGGER.info("Abydos keeps its naquadah mine at {} {}", mine.blockX(), mine.blockZ());
            }
        } else {
            // A mine read back from the tag is handed to SingleSites.keep instead of being
            // searched for again.
            SingleSites.keep(level, LanteaStructures.ABYDOS_MINE_KEY, mine);
        }

        // The village, searched for from the temple and the mine until the search count reaches two.
        final Optional<Planet.Column> temple = sites.gate();
        Planet.Column nagada = PlanetSites.column(places, NAGADA);
        // Derives the count from NagadaSearch, or else from the older flag. For example, a world
        // holding only NagadaSought=true gets 1, which is still below 2, so it searches once more.
        final int searches = places.contains(NAGADA_SEARCH)
                ? places.getInt(NAGADA_SEARCH)
                : places.getBoolean(NAGADA_SOUGHT) ? 1 : 0;
        // The village search needs the temple and the mine. If either is missing, the search waits
        // for a later load without using up a count.
        if (nagada == null && searches < 2 && temple.isPresent() && mine != null) {
            final long began = System.nanoTime();
            final Planet.Column center = temple.get();
            final Planet.Column pit = new Planet.Column(mine.blockX(), mine.blockZ());
            // Ground height at a column, taken from the generator's worldgen surface heightmap for
            // this level and its random state.
            final NagadaSite.Ground ground = (x, z) -> generator.getFirstOccupiedHeight(
                    x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
            final ChunksOnDisk disk = new ChunksOnDisk(level);
            // disk::exists lets the finder tell which chunks are already on disk. The warning
            // below treats an empty result as no ungenerated ground left.
            final Optional<Planet.Column> found = NagadaSite.find(center, pit, ground, disk::exists);
            nagada = found.orElse(null);
            if (nagada != null) places.put(NAGADA, PlanetSites.column(nagada));
            // The count is set to 2 and the old flag is dropped whether or not a column was found,
            // so an empty search is not repeated.
            places.putInt(NAGADA_SEARCH, 2);
            places.remove(NAGADA_SOUGHT);
            sites.setDirty();
            // Nanoseconds divided by one million give milliseconds; for example, 2_500_000_000 ns
            // logs as 2500 ms.
            final long millis = (System.nanoTime() - began) / 1_000_000L;
            if (found.isPresent()) {
                LOGGER.info("Nagada will stand at {} {} ({} ms)", found.get().x(), found.get().z(), millis);
            } else {
                LOGGER.warn("Abydos has no ungenerated ground left within a map of its temple and mine; "
                        + "Nagada will not stand in this world ({} ms)", millis);
            }
        }
        if (nagada != null && temple.isPresent()) {
            // Held whether just found or read back from the stored column.
            NagadaSites.keep(level.getChunkSource().getGeneratorState(), generator,
                    new NagadaSites.Town(nagada, temple.get()));
        }

        // The Map Room, searched for once from the temple, with the mine and village when known.
        Planet.Column room = PlanetSites.column(places, MAP_ROOM);
        // The Map Room needs only the temple; the mine and village are optional hints. A missing
        // MapRoomSearch reads as 0, so the search runs.
        if (room == null && places.getInt(MAP_ROOM_SEARCH) < 1 && temple.isPresent()) {
            final long began = System.nanoTime();
            final Planet.Column center = temple.get();
            final Optional<Planet.Column> pit = java.util.Optional.ofNullable(mine)
                    .map(m -> new Planet.Column(m.blockX(), m.blockZ()));
            final Optional<Planet.Column> town = java.util.Optional.ofNullable(nagada);
            // The world seed is passed to the finder along with the ground and chunk checks.
            final long seed = level.getSeed();
            final NagadaSite.Ground ground = (x, z) -> generator.getFirstOccupiedHeight(
                    x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
            final ChunksOnDisk disk = new ChunksOnDisk(level);
            final Optional<Planet.Column> found = MapRoomSite.find(center, pit, town, seed,
                    ground, disk::exists);
            found.ifPresent(column -> places.put(MAP_ROOM, PlanetSites.column(column)));
            // Marked as searched even when nothing was found, so the search is not run again on
            // later loads.
            places.putInt(MAP_ROOM_SEARCH, 1);
            sites.setDirty();
            final long millis = (System.nanoTime() - began) / 1_000_000L;
            if (found.isPresent()) {
                LOGGER.info("The Map Room will lie at {} {} ({} ms)", found.get().x(), found.get().z(), millis);
            } else {
                LOGGER.warn("Abydos has no ungenerated ground left near its temple; the Map Room will "
                        + "not lie in this world ({} ms)", millis);
            }
            // Carrying the new column forward lets the keep step below register the room during
            // this same load.
            room = found.orElse(null);
        }
        if (room != null && temple.isPresent()) {
            MapRoomSites.keep(level.getChunkSource().getGeneratorState(), generator,
                    new MapRoomSites.Room(room, temple.get()));
        }
    }

    /**
     * Gives null when no Mine entry exists. Otherwise it rebuilds the site from the X, Z and
     * Suited values stored under it.
     */
    private static SiteSearch.Site mine(final CompoundTag places) {
        if (!places.contains(MINE)) return null;
        final CompoundTag tag = places.getCompound(MINE);
        return new SiteSearch.Site(tag.getInt("X"), tag.getInt("Z"), tag.getBoolean("Suited"));
    }
}
