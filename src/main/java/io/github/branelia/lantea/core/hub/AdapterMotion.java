package io.github.branelia.lantea.core.hub;

public final class AdapterMotion {

    /** How far the adapter starts its fall above the gate's centre. */
    public static final double OFFERED = 0.30D;
    /** How far it rises again when lifted back out. */
    public static final double RAISED = 0.22D;

    /** Ticks to sink from the offer onto the bezel. */
    public static final int SINK_TICKS = 12;
    /** Ticks the face takes to glow up having reached the bezel. */
    public static final int GLOW_TICKS = 20;
    /** Ticks to lift back out of the gate. */
    public static final int RISE_TICKS = 12;

    /** Ticks between successive LEDs lighting. */
    public static final int LED_TICKS = 3;

    /** Indicator LEDs the module has. */
    public static final int LEDS = 10;

    private AdapterMotion() {}

    /** Height above the gate centre at {@code ticks} into the ride. */
    public static double lift(double ticks, boolean goingIn) {
        // Sinks from OFFERED to 0 over SINK_TICKS; at tick 6, ease(0.5)=0.5 gives 0.15.
        if (goingIn) return OFFERED * (1.0D - HubMotion.ease(ticks / SINK_TICKS));
        return RAISED * HubMotion.ease(ticks / RISE_TICKS);
    }

    /** Glow of the face, rising once it has reached the bezel. */
    public static double glow(double ticks, boolean goingIn) {
        if (!goingIn) return 0.0D;
        // Starts at tick 12, when the module is seated, and is full at tick 32.
        return HubMotion.ease((ticks - SINK_TICKS) / GLOW_TICKS);
    }

    /** LEDs lit after the glow. {@code charge} is how much of the gate's energy the link will carry, 0..1. */
    public static int leds(double ticks, boolean goingIn, double charge) {
        if (!goingIn || charge <= 0.0D) return 0;
        // The ladder shortens with the charge: a weak link climbs part of the ladder and stops.
        int climb = Math.max(1, Math.min(LEDS, (int) Math.ceil(charge * LEDS)));
        double since = ticks - SINK_TICKS - GLOW_TICKS;
        if (since < 0) return 0;
        // The first LED lights at tick 32, then one more every LED_TICKS ticks until climb is
        // reached.
        return Math.min(climb, 1 + (int) (since / LED_TICKS));
    }

    /** Whether the module has reached the bezel. */
    public static boolean seated(long ticks) {
        return ticks >= SINK_TICKS;
    }

    /** Whether the module has cleared the gate and may be taken. */
    public static boolean released(long ticks) {
        return ticks >= RISE_TICKS;
    }

}
