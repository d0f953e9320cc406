/*
 * Maps show time in seconds to the size and phase weights of a 46-second animation. Each curve
 * feeds a shifted, scaled time into Captions.smooth, with windows keyed to the timestamp
 * constants. Some curves combine others: fog is cut by recombined, and dark by web.
 */
package io.github.branelia.lantea.core.chair;

public final class FirstHeatShow {

	public static final double SECONDS = 46.0;
	/**
	 * 46 seconds at 20 ticks per second gives 920 ticks, and ceil rounds any fractional tick up.
	 */
	public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);
	public static final double INFLATION = 2.0;
	public static final double INFLATED = 5.2;
	public static final double HADRONS = 10.4;
	public static final double NUCLEONS = 11.2;
	public static final double FUSION = 14.6;
	public static final double FOG = 17.5;
	public static final double RECOMBINATION = 22.6;
	public static final double DARK = 24.5;
	public static final double WEB = 30.0;
	public static final double STARS = 34.0;
	public static final double FADE = 44.6;

	private static final double POINT_SIZE = 0.004;
	private static final double INFLATED_SIZE = 0.36;
	public static final double HELIUM_SHARE = 0.25;

	public static final Captions CAPTIONS = new Captions("lantea.first_heat", SECONDS,
		0.0, "",
		0.6, "instant",
		3.6, "inflation",
		7.4, "quarks",
		10.8, "hadrons",
		14.4, "nuclei",
		19.0, "fog",
		22.8, "clear",
		27.2, "dark",
		30.8, "web",
		34.8, "stars",
		40.4, "later");

	private FirstHeatShow() {}


	public static double size(double t) {
		if (t < INFLATION) return POINT_SIZE;
		if (t < INFLATED) {
			// The window is 3.2 seconds because INFLATED minus INFLATION is 3.2.
			double u = smooth((t - INFLATION) / 3.2);
			// Grows by a factor of 90 to the power u, so u of 1 gives 0.004 × 90 = 0.36, which
			// equals INFLATED_SIZE.
			return POINT_SIZE * Math.pow(90.0, u);
		}
		// Adds up to 0.64 more over 36 seconds, so size reaches 1.0 at t = 41.2 and then stays
		// there.
		return INFLATED_SIZE + 0.64 * Math.pow(Math.min(1.0, (t - INFLATED) / 36.0), 0.66);
	}

	public static double heat(double t) {
		return 1.0 - smooth((t - 5.0) / 14.0);
	}

	public static double hadrons(double t) { return smooth((t - HADRONS) / 1.4); }

	public static double fusion(double t) {
		return smooth((t - FUSION) / 2.0);
	}

	public static double fog(double t) {
		return smooth((t - FOG) / 2.0) * (1.0 - recombined(t));
	}

	public static double recombined(double t) {
		return smooth((t - RECOMBINATION) / 1.6);
	}

	public static double dark(double t) {
		// As web rises, darkness is scaled down by up to 0.4 times web.
		return smooth((t - DARK) / 3.0) * (1.0 - 0.4 * web(t));
	}
	public static double web(double t) {
		return smooth((t - WEB) / 6.0);
	}

	public static double redshift(double t) {
		// Linear rather than smoothed: 0 before 22.6, 0.5 at 25.1 and clamped to 1 from 27.6.
		return Math.max(0, Math.min(1, (t - RECOMBINATION) / 5.0));
	}

	public static double tremble(double t) {
		// A 0.02 shake holds until t = 5 and then decays with a 4-second time constant, plus a
		// 0.003 floor that fades as recombined rises.
		return 0.02 * Math.exp(-Math.max(0, t - 5.0) / 4.0) + 0.003 * (1.0 - recombined(t));
	}

	public static double smooth(double x) {
		return Captions.smooth(x);
	}
}
