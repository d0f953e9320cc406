package io.github.branelia.lantea.core.sudaria;

/**
 * How far the ground around a plot follows the plot's pad.
 *
 * <p>{@link SettlementPlan.Kind#FIELD} reaches {@value #FIELD} out, a
 * {@link SettlementPlan.Kind#LAMP} levels nothing, and every other kind reaches
 * {@value #HOUSE}.
 */
public final class Embankment {

    /** How far a house's surroundings are banked toward its pad. */
    public static final int HOUSE = 8;
    public static final int FIELD = 4;

    /**
     * Road distances between which the bank fades in: none of it within
     * {@link #ROAD_KEEP} of a road, all of it from {@link #ROAD_FREE} on.
     */
    public static final double ROAD_KEEP = 2;
    public static final double ROAD_FREE = 6;

    private Embankment() {}

    /** How far the bank reaches for this kind of plot. */
    public static int width(SettlementPlan.Kind kind) {
        return switch (kind) {
            case LAMP -> 0;
            case FIELD -> FIELD;
            default -> HOUSE;
        };
    }

    /**
     * The ground height at {@code out} blocks from a plot, given its pad and
     * the natural land height.
     *
     * @param road how near the nearest road is
     */
    public static int ground(int pad, int land, double out, int width, double road) {
        double bank;
        // With width 0 (LAMP), any positive out takes the land. The middle branch needs 0 < out <
        // width, so it never divides by zero.
        if (out <= 0) bank = pad;
        else if (out >= width) bank = land;
        else bank = pad + (land - pad) * smooth(out / width);
        /* Near a road the bank gives way to the land. */
        double free = smooth((road - ROAD_KEEP) / (ROAD_FREE - ROAD_KEEP));
        // Math.round rounds halves upward.
        return (int) Math.round(land + (bank - land) * free);
    }

    /**
     * Where a plot stands: the median of the heights under it.
     *
     * @param heights the terrain under the plot
     */
    public static int pad(int[] heights) {
        // Cloning leaves the caller's array unsorted.
        int[] sorted = heights.clone();
        java.util.Arrays.sort(sorted);
        // For an even count this takes the upper of the two middle values, so [3, 5, 7, 9] gives
        // 7. An empty array throws here.
        return sorted[sorted.length / 2];
    }

    private static double smooth(double t) {
        // Clamping flattens inputs outside 0 to 1 to the ends, such as roads nearer than ROAD_KEEP
        // or beyond ROAD_FREE.
        double c = Math.max(0, Math.min(1, t));
        return c * c * (3 - 2 * c);
    }
}
