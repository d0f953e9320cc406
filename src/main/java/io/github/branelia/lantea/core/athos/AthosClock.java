package io.github.branelia.lantea.core.athos;

/**
 * Сдвиг времени суток Афоса относительно времени мира. Чистый расчёт.
 */
public final class AthosClock {

    public static final long NIGHTFALL = 12400L;

    private AthosClock() {
    }

    /** Сдвиг, при котором текущему времени мира соответствует {@link #NIGHTFALL}. */
    public static long shiftFor(final long earthDayTime) {
        // floorMod keeps the shift in 0..23999 even when world time is already past NIGHTFALL.
        return Math.floorMod(NIGHTFALL - earthDayTime, 24000L);
    }

    public static long earthTime(final long athosDayTime, final long shift) {
        return athosDayTime - shift;
    }
}
