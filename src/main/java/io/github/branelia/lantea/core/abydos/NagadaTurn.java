package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.galaxy.Planet;

/**
 * Quarter turns of the Nagada and map room plans, whose front (the town's gate, the room's
 * tunnel) faces south, +z.
 *
 * <p>One turn is clockwise seen from above, the way a compass steps north, east, south, west: the
 * offset (x, z) becomes (-z, x), so the plan's south front comes to face west.
 */
public final class NagadaTurn {

    private NagadaTurn() {
    }

    /**
     * The offset ({@code x}, {@code z}) turned by {@code quarterTurns}, as {x, z}. Any whole number
     * of turns is taken; a negative count turns back, so {@code turn(.., -n)} undoes {@code
     * turn(.., n)}.
     */
    public static int[] turn(int x, int z, int quarterTurns) {
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 1 -> new int[] {-z, x};
            case 2 -> new int[] {-x, -z};
            case 3 -> new int[] {z, -x};
            default -> new int[] {x, z};
        };
    }

    /**
     * The clockwise quarter turns, 0 to 3, that make a plan standing at {@code from} face {@code
     * to}: its front is turned to the compass side along which {@code to} lies farthest. A tie
     * between the axes goes to north or south, and a target at {@code from} itself gives 0.
     */
    public static int toFace(Planet.Column from, Planet.Column to) {
        long dx = (long) to.x() - from.x();
        long dz = (long) to.z() - from.z();
        if (Math.abs(dz) >= Math.abs(dx)) {
            return dz >= 0 ? 0 : 2;
        }
        // South turned once faces west (-x), three times east (+x).
        return dx < 0 ? 1 : 3;
    }
}
