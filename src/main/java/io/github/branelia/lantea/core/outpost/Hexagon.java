package io.github.branelia.lantea.core.outpost;

/** The outpost's outline seen from above - flat topped, radius is the distance to a vertex. */
public final class Hexagon {

    private static final double SQRT3 = Math.sqrt(3.0);

    private Hexagon() {
    }

    /** Whether the point is inside the hexagon (inclusive of its border). */
    public static boolean contains(double x, double z, double radius) {
        double ax = Math.abs(x);
        double az = Math.abs(z);
        // Folded into one quadrant: the flat top at radius·√3/2, then the edge through the vertex
        // (radius, 0).
        return az <= radius * SQRT3 / 2.0 && SQRT3 * ax + az <= SQRT3 * radius;
    }

    /** Whether the point lies within one block inside the hexagon's border. */
    public static boolean onRim(double x, double z, double radius) {
        // Shrinking the radius by one moves the flat sides in by about 0.87.
        return contains(x, z, radius) && !contains(x, z, radius - 1.0);
    }
}
