package io.github.branelia.lantea.core.transit;

import io.github.branelia.lantea.core.structure.StargateStructureOffset;

import java.util.ArrayList;
import java.util.List;

/**
 * The horizon as an ellipse in the gate's plane, centred on the gate's
 * axis at height {@code centreUp}.
 */
public record HorizonShape(double centreUp, double halfWidth, double halfHeight) {

    /** The Milky Way gate's horizon, in the gate's own frame. */
    public static final HorizonShape MILKY_WAY = new HorizonShape((2 + 5) / 2.0, 2.5, 2.5);

    public HorizonShape {
        // Positive sizes stop contains from dividing by zero.
        if (halfWidth <= 0 || halfHeight <= 0) {
            throw new IllegalArgumentException("a horizon needs a positive size");
        }
    }

    /** Whether the point, measured across and up the gate, lies inside the ellipse. */
    public boolean contains(double across, double up) {
        double a = across / halfWidth;
        double u = (up - centreUp) / halfHeight;
        // The boundary counts as inside.
        return a * a + u * u <= 1;
    }

    /** Whether the rectangle overlaps the ellipse. */
    public boolean overlaps(double minAcross, double maxAcross, double minUp, double maxUp) {
        // The rectangle's point nearest the centre, found by clamping the
        // centre into it, is inside the ellipse exactly when they overlap.
        double nearestAcross = clamp(0, minAcross, maxAcross);
        // The across value is clamped toward 0, the ellipse's centre across.
        double nearestUp = clamp(centreUp, minUp, maxUp);
        return contains(nearestAcross, nearestUp);
    }

    /**
     * The cells whose centre-line point lies inside the ellipse, in the
     * gate's across and up, bottom row first.
     */
    public List<StargateStructureOffset> coveredCells() {
        List<StargateStructureOffset> cells = new ArrayList<>();
        // For MILKY_WAY this gives columns -3 to 3 and rows 1 to 5; row 3 keeps -2 to 2 and row 1
        // keeps -1 to 1.
        int across = (int) Math.ceil(halfWidth);
        int bottom = (int) Math.floor(centreUp - halfHeight);
        int top = (int) Math.ceil(centreUp + halfHeight);
        for (int up = bottom; up < top; up++) {
            for (int a = -across; a <= across; a++) {
                // Each cell is tested at its own across value, which is its centre, and at
                // mid-row.
                if (contains(a, up + 0.5)) cells.add(new StargateStructureOffset(a, up));
            }
        }
        return List.copyOf(cells);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
