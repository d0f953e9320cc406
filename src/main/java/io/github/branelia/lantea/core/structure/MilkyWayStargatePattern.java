/*
 * Holds the gate's sixteen cells, each mapped to a part and built once when the class loads.
 * buildOrder picks one part's cells and sorts them, and nextToBuild returns the first of those the
 * caller reports free. validate checks every cell against the caller's lookup and collects each
 * difference.
 */
package io.github.branelia.lantea.core.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/** The Milky Way gate's structure pattern, as parts at gate-local offsets. */
public final class MilkyWayStargatePattern {

    public static final int WIDTH = 7;
    public static final int HEIGHT = 7;

    private static final Map<StargateStructureOffset, StargateStructurePart> PARTS = createParts();
    /**
     * Sorts by row, then by distance from the centre column, then left before right; the chevrons
     * come out as (-1,0), (1,0), (-3,2), (3,2), (-3,4), (3,4), (-2,5), (2,5), (0,6).
     */
    private static final Comparator<StargateStructureOffset> BUILD_ORDER =
            Comparator.comparingInt(StargateStructureOffset::up)
                    .thenComparingInt(offset -> Math.abs(offset.across()))
                    .thenComparingInt(StargateStructureOffset::across);

    private MilkyWayStargatePattern() {
    }

    public static Map<StargateStructureOffset, StargateStructurePart> parts() {
        return PARTS;
    }

    /** The part's cells, bottom to top, centre-out; the base has no slot order. */
    public static List<StargateStructureOffset> buildOrder(StargateStructurePart part) {
        // Only BASE is left out, so a BASE request gives an empty list and nextToBuild then gives
        // an empty Optional.
        Objects.requireNonNull(part, "part");
        return PARTS.entrySet().stream()
                .filter(entry -> entry.getValue() == part && part != StargateStructurePart.BASE)
                .map(Map.Entry::getKey)
                .sorted(BUILD_ORDER)
                .toList();
    }

    /** The builder's route: the lowest free cell of the part in hand. */
    public static Optional<StargateStructureOffset> nextToBuild(
            StargateStructurePart part, Predicate<StargateStructureOffset> free) {
        // The free test sees cells in build order, and the search stops at the first cell that
        // passes.
        Objects.requireNonNull(free, "free");
        return buildOrder(part).stream().filter(free).findFirst();
    }

    public static StargateStructureValidation validate(
            Function<StargateStructureOffset, StargateStructurePart> actualPart) {
        Objects.requireNonNull(actualPart, "actualPart");
        ArrayList<StargateStructureMismatch> mismatches = new ArrayList<>();
        // Only cells in the pattern are looked up; anything the lookup reports elsewhere is never
        // checked.
        for (var entry : PARTS.entrySet()) {
            StargateStructurePart actual = actualPart.apply(entry.getKey());
            // A null from the lookup never equals an expected part, so that cell counts as a
            // mismatch.
            if (entry.getValue() != actual) {
                mismatches.add(new StargateStructureMismatch(entry.getKey(), entry.getValue(), actual));
            }
        }
        return new StargateStructureValidation(mismatches);
    }

    private static Map<StargateStructureOffset, StargateStructurePart> createParts() {
        LinkedHashMap<StargateStructureOffset, StargateStructurePart> parts = new LinkedHashMap<>();
        put(parts, -1, 0, StargateStructurePart.CHEVRON);
        put(parts, 0, 0, StargateStructurePart.BASE);
        put(parts, 1, 0, StargateStructurePart.CHEVRON);
        put(parts, -2, 1, StargateStructurePart.RING);
        put(parts, 2, 1, StargateStructurePart.RING);
        put(parts, -3, 2, StargateStructurePart.CHEVRON);
        put(parts, 3, 2, StargateStructurePart.CHEVRON);
        put(parts, -3, 3, StargateStructurePart.RING);
        put(parts, 3, 3, StargateStructurePart.RING);
        put(parts, -3, 4, StargateStructurePart.CHEVRON);
        put(parts, 3, 4, StargateStructurePart.CHEVRON);
        put(parts, -2, 5, StargateStructurePart.CHEVRON);
        put(parts, 2, 5, StargateStructurePart.CHEVRON);
        put(parts, -1, 6, StargateStructurePart.RING);
        put(parts, 0, 6, StargateStructurePart.CHEVRON);
        put(parts, 1, 6, StargateStructurePart.RING);
        // Map.copyOf returns an unmodifiable map with no set iteration order, so only BUILD_ORDER
        // gives these cells an order.
        return Map.copyOf(parts);
    }

    private static void put(
            Map<StargateStructureOffset, StargateStructurePart> parts,
            int across,
            int up,
            StargateStructurePart part) {
        parts.put(new StargateStructureOffset(across, up), part);
    }
}
