package io.github.branelia.lantea.core.jumper;

/**
 * A course the autopilot flies, one step per tick.
 */
public interface JumperCourse {

    /**
     * One tick's step from where the ship stands.
     *
     * @param x   ship-local
     * @param y   ship-local
     * @param z   ship-local
     * @param yaw the ship's yaw
     */
    JumperAutopilot.Step next(double x, double y, double z, double yaw);

    /**
     * The ship was moved; the course carries on from where it now stands.
     */
    default void rejoin(double x, double y, double z) {}
}
