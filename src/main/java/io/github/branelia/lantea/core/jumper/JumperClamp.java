package io.github.branelia.lantea.core.jumper;

/**
 * A clamped jumper: when it counts as held or free of the clamp, and the steps that pull it in.
 */
public final class JumperClamp {

    // Most a held ship is pulled per tick, and most it turns per tick.
    static final double PULL = 0.06;
    static final double TURN = 2.0;

    public static final double RISE = 1.5;

    public static final int UNDOCK_TICKS = 25;

    // Within these the clamp holds.
    static final double HELD_OVER = 0.6;
    /**
     * The held limits sit inside the free ones, so between them the clamp neither takes nor lets
     * go and the state does not flicker.
     */
    static final double HELD_ACROSS = 1.6;

    // Past these the clamp lets go.
    static final double FREE_OVER = 1.0;
    static final double FREE_ACROSS = 2.0;

    private JumperClamp() {}

    /** Whether the ship is close enough to be held. */
    public static boolean held(double over, double across) {
        return over < HELD_OVER && across < HELD_ACROSS;
    }

    /** Whether the ship is far enough to be let go. */
    public static boolean free(double over, double across) {
        return over > FREE_OVER || across > FREE_ACROSS;
    }

    /** Whether the pilot is pushing forward or up, which breaks the clamp. */
    public static boolean releases(JumperInput input) {
        return input.forward() > 0 || input.lift() > 0;
    }

    /** One tick of closing in on the clamp point and heading, each move capped. */
    public static JumperAutopilot.Step hold(double x, double y, double z, double yaw,
                                            double px, double top, double pz, double heading) {
        double toX = px - x;
        double toZ = pz - z;
        double flat = Math.hypot(toX, toZ);
        // The horizontal move is scaled to at most PULL: at 0.6 away, share 0.1 gives 0.06. Height
        // is capped on its own, so one step can be longer than PULL.
        double share = flat > PULL ? PULL / flat : 1.0;
        double down = Math.max(-PULL, Math.min(PULL, top - y));
        // Wrapped so the turn goes the short way round.
        double turn = Math.max(-TURN, Math.min(TURN, JumperDocking.wrap(heading - yaw)));
        return new JumperAutopilot.Step(toX * share, down, toZ * share, turn, false);
    }

    /** One tick of rise. */
    public static double rise() {
        return PULL;
    }
}
