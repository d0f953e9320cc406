package io.github.branelia.lantea.core.transit;

/**
 * Whether a body passed through the horizon across one tick.
 *
 * <p>The previous and current positions are reduced to a
 * {@link Footprint}. A crossing is a change of side of the plane, and it
 * only counts when the footprint, interpolated to the moment it met the
 * plane, overlaps the horizon.
 */
public final class HorizonCrossing {

    private HorizonCrossing() {
    }

    /** A body's across-position, its distance from the plane, its vertical span and half its width. */
    public record Footprint(double across, double depth, double minUp, double maxUp, double halfWidth) {}

    public static CrossingDirection detect(HorizonShape shape, Footprint previous, Footprint current) {
        if (previous == null) return CrossingDirection.NONE;
        // A body starting exactly on the plane never counts as crossing, in either direction.
        boolean inward = previous.depth() > 0 && current.depth() <= 0;
        boolean outward = previous.depth() < 0 && current.depth() >= 0;
        if (!inward && !outward) return CrossingDirection.NONE;

        // Where the body met the plane, interpolated between the two ticks.
        double t = previous.depth() / (previous.depth() - current.depth());
        double across = lerp(previous.across(), current.across(), t);
        double minUp = lerp(previous.minUp(), current.minUp(), t);
        // Height and width come from the current tick; only the position is interpolated.
        double high = current.maxUp() - current.minUp();
        double half = current.halfWidth();
        if (!shape.overlaps(across - half, across + half, minUp, minUp + high)) {
            return CrossingDirection.NONE;
        }
        return inward ? CrossingDirection.FRONT_TO_BACK : CrossingDirection.BACK_TO_FRONT;
    }

    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }
}
