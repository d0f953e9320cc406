/*
 * Derives rain and thunder levels purely from game time, so every caller gets the same weather for
 * a tick. Three sine waves of different periods sum to a swell whose weights total 1.
 */
package io.github.branelia.lantea.core.heliopolis;

public final class Storm {

	private Storm() {}

	public static final float LEAST_RAIN = 0.25f;

	public static final float MOST_THUNDER = 0.85f;

	public static final int STRIKE_EVERY = 500;

	public static final int NEAREST = 24;
	public static final int FARTHEST = 96;

	private static final double[] PERIODS = { 24_000, 10_800, 4_440 };
	private static final double[] WEIGHTS = { 0.50, 0.30, 0.20 };
	private static final double[] PHASES = { 0.0, 1.9, 4.1 };

	public static float rain(long gameTime) {
		double swell = 0;
		for (int i = 0; i < PERIODS.length; i++) {
			swell += WEIGHTS[i] * Math.sin(2 * Math.PI * gameTime / PERIODS[i] + PHASES[i]);
		}
		// A swell of -0.6 or less gives the floor 0.25, and 0.6 or more gives 1.
		return LEAST_RAIN + (1 - LEAST_RAIN) * (float) smooth(-0.6, 0.6, swell);
	}

	public static float thunder(long gameTime) {
		return MOST_THUNDER * (float) smooth(0.7, 0.95, rain(gameTime));
	}

	public static double strikeChance(long gameTime) {
		// At full thunder this is 1/500, or 0.002.
		return thunder(gameTime) / MOST_THUNDER / STRIKE_EVERY;
	}

	private static double smooth(double from, double to, double x) {
		double t = Math.max(0, Math.min(1, (x - from) / (to - from)));
		return t * t * (3 - 2 * t);
	}
}
