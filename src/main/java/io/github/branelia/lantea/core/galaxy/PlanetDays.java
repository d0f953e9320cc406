package io.github.branelia.lantea.core.galaxy;

import java.util.OptionalInt;

/**
 * Day lengths and sun times for planets whose days differ from Earth's, as plain numbers.
 */
public final class PlanetDays {

    private PlanetDays() {}

    /** Ticks in an Earth day. */
    public static final int EARTH = 24000;

    /** Ticks in an Abydos day. */
    public static final int ABYDOS = 36000;

    /** The share of an Athos day the sun is up. */
    public static final double ATHOS_DAYLIGHT = 0.42;

    /** What a day lasts, in ticks; absent where no sky is known for these effects. */
    public static OptionalInt length(String effects) {
        // Unknown effects give empty; callers fall back to EARTH.
        return PlanetSky.byEffects(effects)
                .map(sky -> OptionalInt.of(sky.dayLength()))
                .orElse(OptionalInt.empty());
    }

    /** The fraction of a day the sun is up: less on Athos, half everywhere else. */
    public static double daylight(String effects) {
        // The comparison is called on the constant, so null effects gives 0.5.
        return (PlanetSky.ATHOS.effects().equals(effects)) ? ATHOS_DAYLIGHT : 0.5;
    }

    /**
     * The time a vanilla sun would show for this day time.
     *
     * <p>The daylight part of the day is stretched over the first half of the sun's day and the
     * night over the second.
     */
    public static long sunTime(long dayTime, int length, double daylight) {
        // An even split is the identity, which skips the rounding below.
        if (daylight == 0.5) return dayTime;
        // Floor division keeps negative times on the correct day. With length 24000 and daylight
        // 0.42, day time 5040 maps to 6000 and 10080 maps to 12000.
        long day = Math.floorDiv(dayTime, length);
        double f = Math.floorMod(dayTime, length) / (double) length;
        double g = f < daylight
                ? f / daylight * 0.5
                : 0.5 + (f - daylight) / (1 - daylight) * 0.5;
        return day * length + Math.round(g * length);
    }

    /** The time a vanilla sun would show for this world's day time. */
    public static long sunTime(String effects, long dayTime) {
        return sunTime(dayTime, length(effects).orElse(EARTH), daylight(effects));
    }

    /**
     * The inverse of {@link #sunTime(long, int, double)}: the earliest day time whose sun time
     * reaches the given one.
     */
    public static long dayTime(long sunTime, int length, double daylight) {
        if (daylight == 0.5) return sunTime;
        long day = Math.floorDiv(sunTime, length);
        double g = Math.floorMod(sunTime, length) / (double) length;
        // Inverts the stretch: a g of 0.25 at daylight 0.42 gives an f of 0.21.
        double f = g < 0.5 ? g / 0.5 * daylight : daylight + (g - 0.5) / 0.5 * (1 - daylight);
        long at = day * length + Math.round(f * length);
        // Settle on the earliest tick whose sun time reaches the target despite rounding.
        while (sunTime(at, length, daylight) < sunTime) at++;
        while (sunTime(at - 1, length, daylight) >= sunTime) at--;
        return at;
    }

    /** The world's day time reaching a vanilla sun of this time. */
    public static long dayTime(String effects, long sunTime) {
        return dayTime(sunTime, length(effects).orElse(EARTH), daylight(effects));
    }

    /** The sky angle vanilla would show, read from the sun time of this day time. */
    public static float timeOfDay(long dayTime, int length, double daylight) {
        return timeOfDay(sunTime(dayTime, length, daylight), length);
    }

    /** Vanilla's eased sky angle for a day of this length. */
    public static float timeOfDay(long dayTime, int length) {
        // Vanilla's formula scaled to this day length; a day time of length / 4 gives 0.
        double turned = frac(dayTime / (double) length - 0.25);
        double eased = 0.5 - Math.cos(turned * Math.PI) / 2;
        // Two thirds linear turn, one third cosine-eased.
        return (float) (turned * 2 + eased) / 3f;
    }

    /** The start of the next day. */
    public static long nextSunrise(long dayTime, int length) {
        long next = dayTime + length;
        // The next multiple of length strictly after dayTime. With length 24000, both 30000 and
        // 24000 give 48000.
        return next - Math.floorMod(next, length);
    }

    /** The moon phase, one of eight, advancing once a day. */
    public static int moonPhase(long dayTime, int length) {
        // Cycles 0 to 7, stepping each time dayTime passes a multiple of length.
        return Math.floorMod(dayTime / length, 8);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
