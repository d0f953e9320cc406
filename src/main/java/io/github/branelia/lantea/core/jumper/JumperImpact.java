package io.github.branelia.lantea.core.jumper;

import javax.annotation.Nullable;

/**
 * What a blocked move does to a jumper or a dart: a hard landing or a blow against a ceiling
 * knocks the hull back, a run into a wall glances it along or throws it back. Speeds are in
 * blocks per tick, angles in degrees.
 */
public final class JumperImpact {

    /**
     * Blocked climb up to this is a plain stop: a pilot's own descent (a jumper sinks at most
     * 0.25 a tick, a hovering dart 0.3) sets down softly.
     */
    public static final double HARD_LANDING = 0.4;

    /** Share of the blocked climb that comes back as a rebound. */
    public static final double REBOUND = 0.3;

    /** Nose pitch per block per tick of rebound, and its cap. */
    static final double PITCH_PER = 20.0;
    static final double PITCH_MOST = 15.0;

    /** Blocked way across below this is no hit; the flight is only slowed. */
    public static final double WALL_HIT = 0.1;

    /**
     * A wall met this squarely (the share of the move that went into it) throws the hull back
     * instead of letting it glance along.
     */
    public static final double HEAD_ON = 0.9;

    /** Share of the blocked way thrown back by a head-on hit. */
    public static final double THROWN_BACK = 0.3;

    /** Share of the angle to the wall the hull swings per hit, and its cap in degrees per tick. */
    static final double SWING = 0.25;
    static final double SWING_MOST = 6.0;

    private JumperImpact() {
    }

    /**
     * A knock up or down off a floor or ceiling.
     *
     * @param climb    the climb the hull is knocked into, away from what it struck
     * @param pitch    the nose pitch it takes, up off a floor, down off a ceiling
     * @param strength the blocked climb, how hard it struck
     */
    public record Upright(double climb, double pitch, double strength) {
    }

    /**
     * A blow against a wall.
     *
     * @param share    share of the way kept; negative when the hull is thrown back
     * @param turn     degrees per tick the hull swings toward the line of the wall
     * @param strength the blocked way, how hard it struck
     */
    public record Across(double share, double turn, double strength) {
    }

    /** The knock of a stopped climb, or {@code null} for a plain stop. */
    @Nullable
    public static Upright upright(double wantedDy, double movedDy) {
        double blocked = wantedDy - movedDy;
        if (Math.abs(blocked) <= HARD_LANDING) {
            return null;
        }
        // Down into a floor the blocked part is negative, so the rebound climbs.
        double climb = -blocked * REBOUND;
        double pitch = Math.max(-PITCH_MOST, Math.min(PITCH_MOST, climb * PITCH_PER));
        return new Upright(climb, pitch, Math.abs(blocked));
    }

    /**
     * The blow of a move stopped across, or {@code null} when too little was blocked to count.
     *
     * @param yawDegrees the heading flown, yaw 0 along +z and 90 along -x
     * @param dx         the wanted move
     * @param movedX     the move made
     */
    @Nullable
    public static Across across(double yawDegrees, double dx, double dz, double movedX, double movedZ) {
        double wanted = Math.hypot(dx, dz);
        double bx = dx - movedX;
        double bz = dz - movedZ;
        double blocked = Math.hypot(bx, bz);
        if (wanted < 1e-9 || blocked < WALL_HIT) {
            return null;
        }
        // The share of the wanted move that went into the wall: 1 square on, 0 along it.
        double into = (dx * bx + dz * bz) / (wanted * blocked);
        if (into >= HEAD_ON) {
            return new Across(-THROWN_BACK * into, 0.0, blocked);
        }
        double moved = Math.hypot(movedX, movedZ);
        double share = Math.min(1.0, moved / wanted);
        double turn = 0.0;
        if (moved > 1e-9) {
            // The yaw of the way made, turned toward by a share of the difference.
            double along = Math.toDegrees(Math.atan2(-movedX, movedZ));
            double off = wrap(along - yawDegrees);
            turn = Math.max(-SWING_MOST, Math.min(SWING_MOST, off * SWING));
        }
        return new Across(share, turn, blocked);
    }

    private static double wrap(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
