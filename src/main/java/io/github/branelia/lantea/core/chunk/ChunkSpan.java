package io.github.branelia.lantea.core.chunk;

import io.github.branelia.lantea.core.model.GateLocation;

import java.util.ArrayList;
import java.util.List;

/** The chunks a gate keeps loaded: every chunk within a square of blocks around the gate. */
public final class ChunkSpan {

    private ChunkSpan() {
    }

    /**
     * Every chunk that holds a block at most {@code radiusBlocks} from the gate along x and along
     * z, ordered by x then z. Radius 3 at block 0 spans blocks -3..3, which are chunks -1 and 0 on
     * each axis; radius 0 gives the gate's own chunk only.
     */
    public static List<ChunkKey> around(GateLocation location, int radiusBlocks) {
        if (radiusBlocks < 0) {
            throw new IllegalArgumentException("radiusBlocks must not be negative, got " + radiusBlocks);
        }
        ChunkKey low = ChunkKey.ofBlock(location.x() - radiusBlocks, location.z() - radiusBlocks);
        ChunkKey high = ChunkKey.ofBlock(location.x() + radiusBlocks, location.z() + radiusBlocks);
        List<ChunkKey> chunks = new ArrayList<>();
        for (int x = low.x(); x <= high.x(); x++) {
            for (int z = low.z(); z <= high.z(); z++) {
                chunks.add(new ChunkKey(x, z));
            }
        }
        return chunks;
    }
}
