package io.github.branelia.lantea.server.chunk;

import io.github.branelia.lantea.core.site.Footprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;

/**
 * What one dimension has already generated, read without generating anything.
 *
 * <ul>
 *   <li>a loaded chunk is answered from memory;</li>
 *   <li>for the rest, the {@code .mca} file is checked before anything asks the chunk
 *       storage, so every chunk of a region that does not exist is answered as not saved.</li>
 * </ul>
 * Answers are cached per chunk, and the existence of region files per region.
 */
public final class ChunksOnDisk {

    /** What is known about one chunk; cached once read. */
    private record Saved(Footprint.Progress progress, Set<ResourceLocation> starts) {
    }

    /**
     * Shared answer for every chunk that has no region file or no stored data.
     */
    private static final Saved NOT_SAVED = new Saved(Footprint.Progress.NOT_SAVED, Set.of());

    private final ServerLevel level;
    /**
     * The region folder inside this dimension's storage folder, where the r.X.Z.mca files live.
     */
    private final Path regions;

    /** Whether each region file exists, keyed by region position. */
    private final Map<Long, Boolean> regionFiles = new HashMap<>();

    /**
     * Keyed by ChunkPos.asLong. Entries are never evicted or refreshed, so each answer stays as
     * first read for the life of this instance.
     */
    private final Map<Long, Saved> chunks = new HashMap<>();

    public ChunksOnDisk(ServerLevel level) {
        this.level = level;
        this.regions = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("region");
    }

    public boolean exists(int chunkX, int chunkZ) {
        return saved(chunkX, chunkZ).progress() != Footprint.Progress.NOT_SAVED;
    }

    public Footprint.Progress progress(int chunkX, int chunkZ) {
        return saved(chunkX, chunkZ).progress();
    }

    /** Is there a start for {@code structure} in this chunk? */
    public boolean holdsStart(int chunkX, int chunkZ, ResourceLocation structure) {
        return saved(chunkX, chunkZ).starts().contains(structure);
    }

    /** This dimension, seen for one structure. */
    public Footprint.Ground ground(ResourceLocation structure) {
        return new Footprint.Ground() {
            @Override
            public Footprint.Progress progress(int chunkX, int chunkZ) {
                return ChunksOnDisk.this.progress(chunkX, chunkZ);
            }

            @Override
            public boolean holdsStart(int chunkX, int chunkZ) {
                return ChunksOnDisk.this.holdsStart(chunkX, chunkZ, structure);
            }
        };
    }

    private Saved saved(int chunkX, int chunkZ) {
        // The lambda touches only regionFiles and storage, never this map, so the computeIfAbsent
        // call does not modify the map it is computing into.
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> {
            // a loaded chunk is answered from memory
            if (level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                return inMemory(level.getChunk(chunkX, chunkZ));
            }

            // without a region file the chunk was never saved
            int regionX = chunkX >> 5;
            int regionZ = chunkZ >> 5;
            boolean region = regionFiles.computeIfAbsent(ChunkPos.asLong(regionX, regionZ),
                    ignored -> Files.isRegularFile(regions.resolve("r." + regionX + "." + regionZ + ".mca")));
            if (!region) {
                return NOT_SAVED;
            }

            // read the chunk from storage and wait for the result
            Optional<CompoundTag> tag = level.getChunkSource().chunkMap.read(new ChunkPos(chunkX, chunkZ)).join();
            return tag.map(ChunksOnDisk::read).orElse(NOT_SAVED);
        });
    }

    private Saved inMemory(ChunkAccess chunk) {
        Set<ResourceLocation> starts = new HashSet<>();
        // Starts are keyed by Structure object, so each id is looked up in the registry. Starts
        // without a registered id, or that are not valid, are skipped.
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        chunk.getAllStarts().forEach((structure, start) -> {
            ResourceLocation id = structures.getKey(structure);
            if (id != null && start.isValid()) {
                starts.add(id);
            }
        });
        // a loaded chunk is past the structure starts stage
        return new Saved(Footprint.Progress.FURTHER, starts);
    }

    /** Reads the status and the structure starts from saved chunk data. */
    private static Saved read(CompoundTag chunk) {
        // A missing Status, and any status other than EMPTY or STRUCTURE_STARTS, count as FURTHER.
        Footprint.Progress progress = Footprint.Progress.FURTHER;
        if (chunk.contains("Status", Tag.TAG_STRING)) {
            ChunkStatus status = ChunkStatus.byName(chunk.getString("Status"));
            if (status == ChunkStatus.EMPTY) {
                progress = Footprint.Progress.EMPTY;
            } else if (status == ChunkStatus.STRUCTURE_STARTS) {
                progress = Footprint.Progress.STARTS_DECIDED;
            }
        }

        Set<ResourceLocation> starts = new HashSet<>();
        // getCompound yields an empty tag for a missing key, so a chunk without these tags has no
        // starts.
        CompoundTag saved = chunk.getCompound("structures").getCompound("starts");
        for (String key : saved.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            // Starts saved with the id "INVALID" are skipped, matching the isValid check used for
            // loaded chunks.
            if (id != null && !"INVALID".equals(saved.getCompound(key).getString("id"))) {
                starts.add(id);
            }
        }
        return new Saved(progress, starts);
    }
}
