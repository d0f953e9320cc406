package io.github.branelia.lantea.server.galaxy;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.registry.PersistentGateRegistry;
import io.github.branelia.lantea.worldgen.planet.GateSites;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * The places remembered for one planet dimension: the gate's ground column,
 * chosen once at level load and kept from then on, whether the gate is still
 * untouched, and any further place entries.
 */
public final class PlanetSites extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int VERSION = 3;
    /** The gate's ground column. */
    private static final String GATE = "Gate";
    /** The old name, used in worlds from before version 3. */
    private static final String OLD_GATE = "Temple";
    /** Whether the gate is still untouched since its column was newly chosen. */
    private static final String GATE_UNTOUCHED = "GateUntouched";

    /**
     * Where this planet keeps its gate, or {@code null} until it is chosen
     * at level load (see {@link #onLevelLoad}).
     */
    private @Nullable Planet.Column gate;

    /**
     * Holds every stored key other than Version and the two gate names, including GATE_UNTOUCHED,
     * and is written back as-is on save.
     */
    private final CompoundTag places = new CompoundTag();

    /**
     * The storage name uses only the dimension's path, not its namespace, so a dimension with path
     * "p" keeps its sites under "lantea_p_sites".
     */
    public static PlanetSites of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlanetSites::new, (tag, registries) -> read(tag)),
                "lantea_" + level.dimension().location().getPath() + "_sites");
    }

    /** Where, on this planet, its gate is kept -- once it has been chosen. */
    public Optional<Planet.Column> gate() {
        return Optional.ofNullable(gate);
    }

    /** True while the gate's column was newly chosen and the gate has not been touched since. */
    public boolean gateUntouched() {
        return places.getBoolean(GATE_UNTOUCHED);
    }

    /** Mark the gate touched. */
    public void gateTouched() {
        places.remove(GATE_UNTOUCHED);
        setDirty();
    }

    /** The further place entries stored alongside the gate column. */
    public CompoundTag places() {
        return places;
    }

    /**
     * Choose the gate column of the planet whose level just loaded, if not chosen yet,
     * and hand it to {@link GateSites#keep}.
     */
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        String dimension = level.dimension().location().toString();
        var planet = PlanetLoader.current().byDimension(dimension);
        if (planet.isEmpty()) return;
        // Only a planet whose gate names a column gets a site.
        var named = planet.flatMap(Planet::gate).flatMap(Planet.Gate::column);
        if (named.isEmpty()) return;
        // Without a gate structure there is nothing to place.
        var structure = PlanetGateStructure.of(level.registryAccess(), planet.get().id());
        if (structure.isEmpty()) return;
        var house = structure.get().house();

        PlanetSites sites = of(level);
        // The column is chosen only once; every later load reuses the stored one.
        if (sites.gate == null) {
            // Prefer the column where the planet's registered gate already stands
            // in a chunk on disk; only otherwise search for a new one.
            var standing = standing(level, planet.get(), new ChunksOnDisk(level));
            sites.gate = standing.orElseGet(() -> GateSites
                    .search(planet.get().id(), named.get(), house,
                            level.getChunkSource().getGenerator(),
                            level, level.getChunkSource().randomState()));
            // Only a newly chosen column starts out untouched.
            if (standing.isEmpty()) sites.places.putBoolean(GATE_UNTOUCHED, true);
            sites.setDirty();
            LOGGER.info("{} keeps its gate at {} {} ({})", planet.get().id(),
                    sites.gate.x(), sites.gate.z(),
                    standing.isPresent() ? "where it already stands" : "newly chosen");
        }
        // Called on every load, whether the column was just chosen or read back from storage.
        GateSites.keep(level.getSeed(), planet.get().id(), named.get(), sites.gate);
    }

    /**
     * The column of the planet's registered gate, if it lies in the planet's
     * dimension and its chunk already exists on disk.
     */
    private static Optional<Planet.Column> standing(ServerLevel level, Planet planet,
                                                    ChunksOnDisk chunks) {
        var recorded = planet.gateId()
                .flatMap(id -> PersistentGateRegistry.get(level.getServer()).byId(id));
        if (recorded.isEmpty()) return Optional.empty();
        var position = recorded.get().location();
        if (!position.dimension().equals(planet.dimension())) return Optional.empty();
        // Shifting by 4 turns a block coordinate into a chunk coordinate and rounds down for
        // negatives: x = 35 gives chunk 2, and x = -1 gives chunk -1.
        return chunks.exists(position.x() >> 4, position.z() >> 4)
                ? Optional.of(new Planet.Column(position.x(), position.z()))
                : Optional.empty();
    }

    private static PlanetSites read(CompoundTag tag) {
        PlanetSites sites = new PlanetSites();
        // A tag with no Version reads as 0, so older worlds take the column from OLD_GATE.
        int version = tag.getInt("Version");
        sites.gate = column(tag, version >= 3 ? GATE : OLD_GATE);
        for (String key : tag.getAllKeys()) {
            // An OLD_GATE entry is left out of places, so after the next save the column is stored
            // only under GATE.
            if (!key.equals("Version") && !key.equals(GATE) && !key.equals(OLD_GATE)) {
                sites.places.put(key, tag.get(key).copy());
            }
        }
        return sites;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Places are written first, so Version and Gate overwrite any place entry with the same
        // name.
        for (String key : places.getAllKeys()) tag.put(key, places.get(key).copy());
        tag.putInt("Version", VERSION);
        if (gate != null) tag.put(GATE, column(gate));
        return tag;
    }

    public static @Nullable Planet.Column column(CompoundTag tag, String key) {
        // A missing key means the column has not been chosen yet. A present compound without X or
        // Z reads those as 0.
        if (!tag.contains(key)) return null;
        CompoundTag column = tag.getCompound(key);
        return new Planet.Column(column.getInt("X"), column.getInt("Z"));
    }

    public static CompoundTag column(Planet.Column column) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", column.x());
        tag.putInt("Z", column.z());
        return tag;
    }
}
