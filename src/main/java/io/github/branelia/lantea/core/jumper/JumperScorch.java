package io.github.branelia.lantea.core.jumper;

/**
 * A bolt's scorch on a jumper's hull, kept in hull space so it moves with the ship, fading out
 * {@link #LIFE_TICKS} after it was made.
 *
 * @param x    where the bolt struck, in hull space
 * @param dirX the bolt's way at the strike, in hull space
 * @param seed picks the mark's look
 * @param made the game time of the strike
 */
public record JumperScorch(float x, float y, float z, float dirX, float dirY, float dirZ, int seed, long made) {

    /** How long a scorch lasts, in ticks: two minutes. */
    public static final long LIFE_TICKS = 2400;

    /** Whether the mark has faded away by {@code now}. */
    public boolean gone(long now) {
        return now - made >= LIFE_TICKS;
    }
}
