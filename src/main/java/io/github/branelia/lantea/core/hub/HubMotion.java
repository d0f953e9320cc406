package io.github.branelia.lantea.core.hub;

/** Timing and easing of the hub's ride into and out of the gate. */
public final class HubMotion {

    /** How far above its seat the hub starts its sink. */
    public static final double OFFERED = 0.62D;
    /** How far it rises again when lifted back out. */
    public static final double RAISED = 0.285D;
    public static final double RAISED_OUT = 0.285D;
    public static final double RAISED_HALF = 0.095D;

    /** Ticks to sink from the offer onto the seat. */
    public static final int SINK_TICKS = 22;
    /** Ticks for the lid to close over the seated module. */
    public static final int CLOSE_TICKS = 14;
    /** Ticks after which the module counts as sealed in. */
    public static final int SEALED_AFTER = SINK_TICKS + CLOSE_TICKS;
    /** Ticks for the lid to open. */
    public static final int OPEN_TICKS = 14;
    /** Ticks to rise back out once the lid is open. */
    public static final int RISE_TICKS = 22;
    /** Ticks after which the module counts as released. */
    public static final int RELEASED_AFTER = OPEN_TICKS + RISE_TICKS;

    /** How closed the lid must be before the seal starts to glow. */
    private static final double GLOW_FROM = 0.6D;

    private HubMotion() {}

    /** Lift of the hub at {@code ticks} into the ride, eased. */
    public static double lift(double ticks, boolean goingIn) {
        if (goingIn) return OFFERED * (1.0D - ease(ticks / SINK_TICKS));
        // The rise waits for the lid: nothing until OPEN_TICKS, and full RAISED at tick 36.
        return RAISED * ease((ticks - OPEN_TICKS) / RISE_TICKS);
    }

    /** How far the lid is closed, 0..1 - 0 open, 1 sealed around the module. */
    public static double closed(double ticks, boolean goingIn) {
        // Going in, the lid closes only after the sink, from tick 22 to 36; going out, it opens
        // from tick 0.
        if (goingIn) return ease((ticks - SINK_TICKS) / CLOSE_TICKS);
        return 1.0D - ease(ticks / OPEN_TICKS);
    }

    /** Brightness of the seal, 0..1 - dark until the lid is mostly closed. */
    public static double seal(double ticks, boolean goingIn) {
        // Closed 0.8 gives (0.8-0.6)/0.4 = 0.5; below 0.6 the clamp keeps the seal dark.
        return clamp((closed(ticks, goingIn) - GLOW_FROM) / (1.0D - GLOW_FROM));
    }

    /** Whether the module is fully sealed in. */
    public static boolean sealed(long ticks) {
        return ticks >= SEALED_AFTER;
    }

    /** Whether the module has cleared the gate and may be taken back. */
    public static boolean released(long ticks) {
        return ticks >= RELEASED_AFTER;
    }

    /**
     * Smoothstep on a clamped input: 0 or 1 outside 0..1, flat at both ends, and ease(0.5)=0.5.
     * AdapterMotion uses it too.
     */
    static double ease(double t) {
        double c = clamp(t);
        return c * c * (3.0D - 2.0D * c);
    }

    private static double clamp(double t) {
        return Math.max(0.0D, Math.min(1.0D, t));
    }

}
