// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** A structure placed at a chunk, with its pieces. */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    @Nullable
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;
    @Nullable
    private volatile BoundingBox cachedBoundingBox;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = cachedBoundingBox;
        if (box == null) cachedBoundingBox = box = pieceContainer.calculateBoundingBox();
        return box;
    }

    /** Has each piece that meets the box write its part into the level. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox box,
            ChunkPos chunkPos) {
        List<StructurePiece> pieces = pieceContainer.pieces();
        if (pieces.isEmpty()) return;
        // The pivot is the first piece's full center; the game uses that center's X and Z but the
        // box's lowest Y.
        net.minecraft.core.BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            // Nothing runs after the pieces; the game then calls the structure's afterPlace hook
            // with the same arguments and the pieces.
            if (piece.getBoundingBox().intersects(box)) piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
        }
    }

    public boolean isValid() { return !pieceContainer.isEmpty(); }

    public ChunkPos getChunkPos() { return chunkPos; }

    public Structure getStructure() { return structure; }

    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }

    public int getReferences() { return references; }

    public void addReference() { references++; }
}
