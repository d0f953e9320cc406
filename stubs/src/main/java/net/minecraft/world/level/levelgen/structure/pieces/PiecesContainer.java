// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public boolean isEmpty() { return pieces.isEmpty(); }

    public BoundingBox calculateBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            box = box == null ? b.moved(0, 0, 0) : box.encapsulate(b);
        }
        if (box == null) throw new IllegalStateException("No pieces");
        return box;
    }
}
