package io.github.branelia.lantea.core.energy;

import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Where the three power nodes occupy space, derived from {@link PowerNodeShape}.
 *
 * <p>The boxes are converted to block units (and lowered for a sunk node); the cells are the
 * whole blocks the boxes overlap by more than a touch, leaving out the cells that belong to
 * the gate's own pattern.
 *
 * <p>Everything is built once in the static initializer, and the cells come out in a stable
 * order.
 */
public final class PowerNodeCells {

    /** How far a SUNK node is lowered, in blocks. */
    public static final double SUNK = 0.2;

    /** The most cells any one node occupies. */
    public static final int MOST = 3;

    /**
     * Turns 1/8-block units into blocks: -26 becomes -3.25.
     */
    private static final double EIGHTH = 1.0 / 8.0;
    /**
     * An edge lying exactly on a block boundary does not claim the next cell, so a box from 0 to 1
     * block yields only cell 0.
     */
    private static final double TOUCH = 0.000001;

    /** Indexed by [sunk * SLOTS + place]. */
    private static final List<List<double[]>> BOXES = new ArrayList<>();
    private static final List<List<StargateStructureOffset>> CELLS = new ArrayList<>();

    static {
        // Sunk is the outer loop, so the lists fill in the order index() expects: unsunk places
        // 0..2, then sunk places at SLOTS + place.
        for (int sunk = 0; sunk < 2; sunk++) {
            for (int place = 0; place < PowerNodes.SLOTS; place++) {
                List<double[]> boxes = boxesOf(place, sunk == 1);
                BOXES.add(boxes);
                CELLS.add(cellsOf(boxes));
            }
        }
    }

    private PowerNodeCells() {}

    /** The node's boxes in blocks as {x1,y1,z1,x2,y2,z2}, already lowered for a sunk node. */
    public static List<double[]> boxes(int place, boolean sunk) {
        return BOXES.get(index(place, sunk));
    }

    /** The cells off the gate's pattern that the node's shape overlaps, in block units off the
     *  pivot, already lowered for a sunk node, in a stable order. */
    public static List<StargateStructureOffset> cells(int place, boolean sunk) {
        return CELLS.get(index(place, sunk));
    }

    /**
     * Bounds are inclusive, and margin widens every box on all six sides. Unlike cells(), this
     * also tests z.
     */
    public static boolean contains(int place, boolean sunk, double x, double y, double z, double margin) {
        for (double[] box : boxes(place, sunk)) {
            if (x >= box[0] - margin && x <= box[3] + margin
                    && y >= box[1] - margin && y <= box[4] + margin
                    && z >= box[2] - margin && z <= box[5] + margin) return true;
        }
        return false;
    }

    private static int index(int place, boolean sunk) {
        // place must be 0..SLOTS-1, since a larger unsunk place lands on a sunk entry.
        return (sunk ? PowerNodes.SLOTS : 0) + place;
    }

    private static List<double[]> boxesOf(int place, boolean sunk) {
        int[] raw = PowerNodeShape.BOXES[place];
        double drop = sunk ? SUNK : 0.0;
        List<double[]> boxes = new ArrayList<>(raw.length / 6);
        for (int i = 0; i < raw.length; i += 6) {
            boxes.add(new double[] {
                raw[i] * EIGHTH, raw[i + 1] * EIGHTH - drop, raw[i + 2] * EIGHTH,
                raw[i + 3] * EIGHTH, raw[i + 4] * EIGHTH - drop, raw[i + 5] * EIGHTH });
        }
        // The unmodifiable list is built once and shared by every caller.
        return List.copyOf(boxes);
    }

    private static List<StargateStructureOffset> cellsOf(List<double[]> boxes) {
        Set<StargateStructureOffset> ring = MilkyWayStargatePattern.parts().keySet();
        // TreeSet, not HashSet: callers iterate this and need a stable order.
        Set<StargateStructureOffset> cells = new TreeSet<>(
                Comparator.comparingInt(StargateStructureOffset::up)
                        .thenComparingInt(StargateStructureOffset::across));
        // Only x and y become cells. Where boxes overlap, the set keeps a shared cell only once.
        for (double[] box : boxes) {
            // The box x -26..-20 in eighths is -3.25..-2.5 blocks, which gives across -4 and -3.
            for (int across = (int) Math.floor(box[0] + TOUCH);
                 across < box[3] - TOUCH; across++) {
                for (int up = (int) Math.floor(box[1] + TOUCH);
                     up < box[4] - TOUCH; up++) {
                    StargateStructureOffset cell = new StargateStructureOffset(across, up);
                    // Cells already in the gate's pattern belong to the ring, not the node.
                    if (!ring.contains(cell)) cells.add(cell);
                }
            }
        }
        return List.copyOf(cells);
    }
}
