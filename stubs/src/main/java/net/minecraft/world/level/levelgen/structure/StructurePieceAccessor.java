// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;

public interface StructurePieceAccessor {
    void addPiece(StructurePiece piece);

    @Nullable
    StructurePiece findCollisionPiece(BoundingBox box);
}
