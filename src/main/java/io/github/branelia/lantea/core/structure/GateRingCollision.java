package io.github.branelia.lantea.core.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collision boxes for the Milky Way ring, carved per structure cell so
 * that they follow the round shape of the ring rather than whole blocks.
 */
public final class GateRingCollision {

    /** Inner and outer radius of the ring, in blocks. */
    public static final double INNER = 2.5;
    public static final double OUTER = 3.38;
    /**
     * Equals 3.5, the middle of row 3 of the seven-row pattern and the same centre as
     * HorizonShape.MILKY_WAY.
     */
    public static final double CENTRE_UP = (2 + 5) / 2.0;

    public static final double FRONT = 0.24;
    public static final double BACK = 0.76;

    /** Collision grain: sub-cells per block. */
    private static final int STEP = 16;

    /** One axis-aligned box, in 1/{@value #STEP} blocks relative to the cell's corner. */
    public record Box(int across0, int up0, int across1, int up1) {}

    /**
     * Only the synchronized boxes method touches this map, since a HashMap is not thread-safe on
     * its own.
     */
    private static final Map<StargateStructureOffset, List<Box>> CACHE = new HashMap<>();

    private GateRingCollision() {}

    /** Whether a cell collides as a whole block and needs no carved boxes. */
    public static boolean whole(StargateStructureOffset cell) {
        // The bottom row, the base and its two chevrons, always collides as whole blocks.
        return cell.up() == 0;
    }

    /**
     * The carved boxes for a cell of the pattern, cached per cell. Cells
     * outside the pattern, and whole cells, have none.
     */
    public static synchronized List<Box> boxes(StargateStructureOffset cell) {
        return CACHE.computeIfAbsent(cell, GateRingCollision::build);
    }

    private static List<Box> build(StargateStructureOffset cell) {
        Map<StargateStructureOffset, StargateStructurePart> parts = MilkyWayStargatePattern.parts();
        if (!parts.containsKey(cell) || whole(cell)) return List.of();
        List<Box> boxes = new ArrayList<>();

        // Each row is split into runs of solid sub-cells; a run with the
        // same span as in the row below extends that box upward.
        Map<Long, Integer> open = new HashMap<>();
        // Rows and columns run from one cell below or left to one cell above or right, so a box
        // may reach into neighbouring cells outside the pattern; coordinates range from -16 to 32.
        for (int j = -STEP; j < 32; j++) {
            List<int[]> runs = new ArrayList<>();
            int start = Integer.MIN_VALUE;
            // Column 32 is never solid, so a run touching the right edge still closes. Run ends
            // are exclusive.
            for (int i = -STEP; i <= 32; i++) {
                boolean solid = i < 32 && solid(cell, parts, i, j);
                if (solid && start == Integer.MIN_VALUE) start = i;
                else if (!solid && start != Integer.MIN_VALUE) {
                    runs.add(new int[] {start, i});
                    start = Integer.MIN_VALUE;
                }
            }
            Map<Long, Integer> next = new HashMap<>();
            for (int[] run : runs) {
                // The run's start goes in the high 32 bits and its exclusive end in the low, so
                // equal spans share a key. The mask stops a negative end from spilling into the
                // start.
                long key = ((long) run[0] << 32) | (run[1] & 0xffffffffL);
                // A span that continues keeps its first row; a new span starts at row j.
                next.put(key, open.getOrDefault(key, j));
            }
            for (Map.Entry<Long, Integer> entry : open.entrySet()) {
                // A run that continues unchanged stays open; any other
                // run ends at this row.
                if (next.containsKey(entry.getKey())
                        && next.get(entry.getKey()).equals(entry.getValue())) continue;
                // Row j is the box's exclusive top.
                boxes.add(box(entry.getKey(), entry.getValue(), j));
            }
            open = next;
        }
        // Runs still open after the last row close at 32.
        for (Map.Entry<Long, Integer> entry : open.entrySet()) {
            boxes.add(box(entry.getKey(), entry.getValue(), 32));
        }
        return List.copyOf(boxes);
    }

    private static Box box(long key, int from, int to) {
        return new Box((int) (key >> 32), from, (int) key, to);
    }

    private static boolean solid(
            StargateStructureOffset cell,
            Map<StargateStructureOffset, StargateStructurePart> parts,
            int i, int j) {
        // Sub-cells lying in another cell of the pattern belong to that cell.
        StargateStructureOffset holder = new StargateStructureOffset(
                cell.across() + Math.floorDiv(i, STEP),
                cell.up() + Math.floorDiv(j, STEP));
        // Neighbours outside the pattern are not claimed, so the part of the arc over them stays
        // with this cell.
        if (!holder.equals(cell) && parts.containsKey(holder)) return false;
        // Cells are centred on their across value and start at their up value. For example, cell
        // (3, 3) with sub-cell (8, 8) gives across 3.03125, up 3.53125 and r ≈ 3.03, so it is
        // solid.
        double across = (cell.across() - 0.5) + (i + 0.5) / (double) STEP;
        double up = cell.up() + (j + 0.5) / (double) STEP;
        double r = Math.hypot(across, up - CENTRE_UP);
        return r >= INNER && r <= OUTER;
    }
}
