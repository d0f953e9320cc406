// Part of the stand-in for the game.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Finds the structure starts a level's chunks hold. */
public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) { this.level = level; }

    /** Each structure whose box holds the position, with the chunks its starts sit in. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        Map<Structure, LongSet> found = new HashMap<>();
        // Only chunks the level already holds are scanned. A start in a chunk not yet made is
        // missed, unlike the game, which follows the structure references of the position's own
        // chunk.
        for (LevelChunk chunk : level.loadedChunks()) {
            chunk.getAllStarts().forEach((structure, start) -> {
                if (start.isValid() && start.getBoundingBox().isInside(pos)) found.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(chunk.getPos().toLong());
            });
        }
        return found;
    }

    /**
     * The valid starts of the structure that the chunk of the section refers to: its own, and those of chunks nearby
     * whose pieces reach into it.
     */
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        List<StructureStart> found = new ArrayList<>();
        ChunkAccess chunk = level.getChunkSource().getChunk(sectionPos.x(), sectionPos.z(), ChunkStatus.STRUCTURE_REFERENCES, true);
        for (long reference : chunk.getReferencesForStructure(structure)) {
            ChunkAccess starting = level.getChunkSource().getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference), ChunkStatus.STRUCTURE_STARTS, true);
            StructureStart start = starting.getStartForStructure(structure);
            if (start != null && start.isValid()) found.add(start);
        }
        return found;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        // This scans every held chunk for a start whose piece covers the position, unlike the
        // game, which looks only at the starts that the position's chunk refers to.
        for (LevelChunk chunk : level.loadedChunks()) {
            StructureStart start = chunk.getStartForStructure(structure);
            if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) {
                for (StructurePiece piece : start.getPieces()) if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Structure structure : getAllStructuresAt(pos).keySet()) {
            if (registry.wrapAsHolder(structure).is(tag)) {
                StructureStart start = getStructureWithPieceAt(pos, structure);
                if (start.isValid()) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
