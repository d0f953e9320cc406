package io.github.branelia.lantea.core.jumper;

/** How water treats something hovering in it. Deliberately not real submersion. */
public final class JumperWater {

    /** Share of speed a fully submerged hull takes away. */
    public static final double SLOWING = 0.7;

    /** Water never slows a speed below this, or below the speed itself if that is smaller. */
    public static final double FLOOR = 0.15;

    /** Fraction of the gap to the target closed per tick when entering or leaving water. */
    public static final double EASE = 0.1;

    public static final double SPLASH_SPEED = 0.2;

    private JumperWater() {}

    /**
     * The multiplier that eases from {@code before} toward {@code 1 - SLOWING * wetShare}, rather
     * than snapping to it.
     */
    public static double drag(double before, double wetShare) {
        // Shares outside 0 to 1 are clamped, so a fully wet hull aims for a multiplier of 0.3 and
        // a dry one aims for 1.
        double share = Math.max(0, Math.min(1, wetShare));
        double target = 1 - SLOWING * share;
        // Closes a tenth of the gap each tick. For example, going from 1.0 toward 0.3 gives 0.93,
        // then 0.867.
        return before + (target - before) * EASE;
    }

    /** {@code intended} slowed by {@code drag}, never below the floor, never reversed. */
    public static double slowed(double intended, double drag) {
        double size = Math.abs(intended);
        // Speeds under the floor pass unchanged. Intended 1.0 at drag 0.3 gives 0.3, but intended
        // 0.1 stays 0.1, not 0.03.
        double left = Math.max(size * drag, Math.min(size, FLOOR));
        return Math.copySign(left, intended);
    }
}
