package io.github.branelia.lantea.core.people;

/** The turning of one nature's day. A day is LENGTH game-ticks long; the
 *  boundaries are fractions of it. All answers are a pure function of the
 *  time and the personal offset. */
public record Rhythm(
        int length,
        double dawn,
        double work,
        double shade,
        double afternoon,
        double dusk,
        double night,
        int spread,
        int stretch,
        int rest) {

    /** The part of the day at `dayTime`, shifted by the person's own offset. */
    public Part part(long dayTime, int offset) {
        // floorMod keeps a negative dayTime + offset inside [0, length), so at lies in [0, 1). For
        // example, length 24000, dayTime 100 and offset -200 give 23900, so at ≈ 0.996. A length
        // of zero throws ArithmeticException.
        double at = (double) Math.floorMod(dayTime + offset, length) / length;
        // Night wraps over the day boundary: it covers both the end and the start of the fraction.
        if (at < dawn || at >= night) {
            return Part.NIGHT;
        }
        if (at < work) {
            return Part.DAWN;
        }
        // The checks assume ascending boundaries. From shade up to afternoon is SHADE, and from
        // afternoon up to dusk is WORK again.
        if (at < shade || (at >= afternoon && at < dusk)) {
            return Part.WORK;
        }
        return at < dusk ? Part.SHADE : Part.DUSK;
    }

    /** True during the rest at the start of each stretch. `offset`
     *  shifts the person's own stretch, so not all rest at once. */
    public boolean onBreak(long gameTime, int offset) {
        // The multiply is done in long so a large offset cannot overflow int. With stretch 1200,
        // rest 100 and offset 3, the rest starts 21 ticks earlier.
        return Math.floorMod(gameTime + offset * 7L, (long) stretch) < rest;
    }

    /** Stable offset per person, within [-spread, spread]. */
    public int offset(long seed) {
        // With spread 5, floorMod(seed, 11) gives 0..10, so the result is -5..5 even for a
        // negative seed.
        return (int) Math.floorMod(seed, 2L * spread + 1) - spread;
    }
}
