package io.github.branelia.lantea.core.sudaria;

/**
 * The hill the Castle sits on: a flat table at {@link #TOP} around one centre,
 * falling away to the natural ground along a hermite curve.
 */
public final class CastleHill {

    /** The hill's centre. */
    public static final int X = 150;
    public static final int Z = -130;

    /** The height of the hill's flat top. */
    public static final double TOP = 86.5;

    /**
     * Where the lift begins and where it ends: the table is fully up within
     * {@link #PLATEAU} of the centre and gone beyond {@link #RADIUS}.
     */
    public static final double PLATEAU = 46.0;
    public static final double RADIUS = 110.0;

    private CastleHill() {}

    /** How much of the hill's table this point keeps: 1 on the solid table, 0 clear of the hill. */
    public static double weight(double x, double z) {
        double dist = Math.hypot(x - X, z - Z);
        if (dist <= PLATEAU) return 1;
        if (dist >= RADIUS) return 0;
        /* A hermite falloff across the ring between the table and the edge. */
        double t = (RADIUS - dist) / (RADIUS - PLATEAU);
        return t * t * (3 - 2 * t);
    }

    /**
     * Lifts the natural height toward the hill's flat top by this point's weight.
     */
    public static double shape(double x, double z, double height) {
        // Ground higher than TOP is pulled down by the same weight, since TOP - height is then
        // negative.
        return height + weight(x, z) * (TOP - height);
    }
}
