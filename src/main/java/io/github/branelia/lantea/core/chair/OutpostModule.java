package io.github.branelia.lantea.core.chair;

/**
 * An Outpost Module stores only what its entropy leaves of a unit's capacity:
 * the entropy is a percentage rolled between a least and a most bound, 99.1
 * to 99.4 by default, and the stored share is one minus that entropy.
 */
public final class OutpostModule {

	public static final double LEAST_ENTROPY = 99.1;
	public static final double MOST_ENTROPY = 99.4;
	public static final double STEP = 0.1;

	private OutpostModule() {}

	/**
	 * A configured range in canonical order, each bound clamped to 0..100
	 * (NaN reads as {@link #LEAST_ENTROPY}) and the pair sorted.
	 */
	public static double[] range(double least, double most) {
		// NaN becomes LEAST_ENTROPY before sorting, so a NaN bound never reaches stored().
		double a = clamp(least), b = clamp(most);
		return a <= b ? new double[] {a, b} : new double[] {b, a};
	}

	/**
	 * The stored energy for one charge: the capacity left over after an
	 * entropy rolled linearly across the range.
	 */
	public static long stored(long capacity, double least, double most, double roll) {
		double[] r = range(least, most);
		// A roll of 0 takes the least bound and 1 the most. With the defaults and a roll of 0.5,
		// entropy is 99.25%, so a capacity of 10000 stores 75.
		double usable = (r[0] + roll * (r[1] - r[0])) / 100.0;
		return Math.round(capacity * (1.0 - usable));
	}

	private static double clamp(double percent) {
		return Double.isNaN(percent) ? LEAST_ENTROPY : Math.max(0.0, Math.min(100.0, percent));
	}

}
