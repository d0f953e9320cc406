/*
 * Rolls an ancient gene strength, a percent from 1 to 100 or NONE, at birth or from a therapy
 * dose, and wears it down as ticks pass. Each roll draws twice from the supplier: first whether
 * the gene appears, then how strong it is.
 */
package io.github.branelia.lantea.core.gene;

import java.util.function.DoubleSupplier;

public final class AncientGene {

	public static final int NONE = 0;

	public static final int FULL = 100;

	public static final double NATURAL_CHANCE = 0.04;

	public static final double THERAPY_CHANCE = 0.47;

	public static final long TICKS_PER_PERCENT = 48_000;

	private AncientGene() {}

	public static int atBirth(DoubleSupplier random) {
		return atBirth(random, NATURAL_CHANCE);
	}

	public static int atBirth(DoubleSupplier random, double naturalChance) {
		return random.getAsDouble() < naturalChance
				? naturalStrength(random.getAsDouble())
				: NONE;
	}

	public static int dose(DoubleSupplier random) {
		return random.getAsDouble() < THERAPY_CHANCE
				? therapyStrength(random.getAsDouble())
				: NONE;
	}

	public static int naturalStrength(double roll) {
		// Squaring favours weak genes: roll 0.5 gives 30 + 17.5 = 47.5, rounded to 48.
		return percent(30 + 70 * roll * roll);
	}

	public static int therapyStrength(double roll) {
		return percent(15 + 45 * Math.pow(roll, 1.5));
	}

	public static int faded(int strength, long treatedAt, long now) {
		// One percent is lost per 48,000 ticks; a now before treatedAt loses nothing.
		long lost = Math.max(0, now - treatedAt) / TICKS_PER_PERCENT;
		return (int) Math.max(0, strength - lost);
	}

	private static int percent(double value) {
		return (int) Math.max(1, Math.min(FULL, Math.round(value)));
	}
}
