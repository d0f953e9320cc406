package io.github.branelia.lantea.core.chair;

import io.github.branelia.lantea.core.transit.Vector3;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * A small built in chart of stars near the solar system, together with the
 * stars that carry a charted planetary system.
 */
public final class NearbyStars {

	/** Names of the stars that carry a charted planetary system. */
	public static final String SOL = "Sol";
	public static final String NUT = "Nut";
	public static final String KEPLER_452 = "Kepler-452";
	public static final String GLIESE_667_C = "Gliese 667 C";
	public static final String OGLE_2005_BLG_390L = "OGLE-2005-BLG-390L";
	public static final String M13_V11 = "M13 V11";
	public static final String ROSS_128 = "Ross 128";

	/** Stars further than this many light years count as far. */
	public static final double REACH_LY = 45.0;

	/**
	 * Galactic north pole in equatorial degrees, and the galactic longitude of the celestial north
	 * pole; galactic() needs all three.
	 */
	private static final double GALACTIC_POLE_RA = 192.85948;
	private static final double GALACTIC_POLE_DEC = 27.12825;
	private static final double NORTH_POLE_LONGITUDE = 122.93192;

	/** A star's spectral class. */
	public enum Kind { A, F, G, K, M }

	/** A star's place in the sky, the way a catalogue names it. */
	public record Star(String name, double raHours, double decDegrees, double lightYears, Kind kind) {
		/** The star's place in light years, the same frame the ships fly in. */
		public Vector3 position() {
			// Fifteen degrees per hour of right ascension, so 6h is 90 degrees.
			double ra = Math.toRadians(raHours * 15);
			double dec = Math.toRadians(decDegrees);
			// x points to right ascension 0h and z to the celestial north pole. The vector's
			// length is always lightYears, so Sol to Proxima measures 4.24.
			return new Vector3(lightYears * Math.cos(dec) * Math.cos(ra),
					lightYears * Math.cos(dec) * Math.sin(ra),
					lightYears * Math.sin(dec));
		}

		/**
		 * Strictly beyond: a star at exactly 45 light years is not far.
		 */
		public boolean far() {
			return lightYears > REACH_LY;
		}

		/** Galactic longitude and latitude in degrees. */
		public double[] galactic() {
			double ra = Math.toRadians(raHours * 15);
			double dec = Math.toRadians(decDegrees);
			double poleRa = Math.toRadians(GALACTIC_POLE_RA);
			double poleDec = Math.toRadians(GALACTIC_POLE_DEC);
			double sinB = Math.sin(dec) * Math.sin(poleDec)
					+ Math.cos(dec) * Math.cos(poleDec) * Math.cos(ra - poleRa);
			// Rounding can push sinB just past ±1, where asin would return NaN.
			double b = Math.asin(Math.max(-1, Math.min(1, sinB)));
			double l = NORTH_POLE_LONGITUDE - Math.toDegrees(Math.atan2(
					Math.cos(dec) * Math.sin(ra - poleRa),
					Math.sin(dec) * Math.cos(poleDec)
							- Math.cos(dec) * Math.sin(poleDec) * Math.cos(ra - poleRa)));
			// Java's % keeps the sign of the dividend, so -10 becomes 350 and longitude stays in
			// 0..360.
			return new double[] {((l % 360) + 360) % 360, Math.toDegrees(b)};
		}
	}

	/**
	 * find and position take the first entry with a name, so names must stay unique. Sol is not
	 * listed. Nut, at 33.5, is within REACH_LY and so not far.
	 */
	public static final List<Star> STARS = List.of(
			star("Proxima Centauri", 14, 29, 43, -62, 41, 4.24, Kind.M),
			star("Alpha Centauri", 14, 39, 36, -60, 50, 4.37, Kind.G),
			star("Barnard's Star", 17, 57, 48, 4, 41, 5.96, Kind.M),
			star("Wolf 359", 10, 56, 29, 7, 1, 7.86, Kind.M),
			star("Lalande 21185", 11, 3, 20, 35, 58, 8.31, Kind.M),
			star("Sirius", 6, 45, 9, -16, 43, 8.60, Kind.A),
			star("Luyten 726-8", 1, 39, 1, -17, 57, 8.73, Kind.M),
			star("Ross 154", 18, 49, 49, -23, 50, 9.69, Kind.M),
			star("Ross 248", 23, 41, 55, 44, 10, 10.30, Kind.M),
			star("Epsilon Eridani", 3, 32, 56, -9, 27, 10.50, Kind.K),
			star("Lacaille 9352", 23, 5, 52, -35, 51, 10.70, Kind.M),
			star(ROSS_128, 11, 47, 44, 0, 48, 11.0, Kind.M),
			star("EZ Aquarii", 22, 38, 33, -15, 18, 11.10, Kind.M),
			star("61 Cygni", 21, 6, 54, 38, 45, 11.40, Kind.K),
			star("Procyon", 7, 39, 18, 5, 14, 11.46, Kind.F),
			star("Struve 2398", 18, 42, 47, 59, 38, 11.5, Kind.M),
			star("Groombridge 34", 0, 18, 23, 44, 1, 11.60, Kind.M),
			star("Epsilon Indi", 22, 3, 22, -56, 47, 11.90, Kind.K),
			star("Tau Ceti", 1, 44, 4, -15, 56, 11.90, Kind.G),
			star("Gliese 1061", 3, 36, 0, -44, 31, 12.00, Kind.M),
			star("Luyten's Star", 7, 27, 24, 5, 14, 12.20, Kind.M),
			star("Teegarden's Star", 2, 53, 1, 16, 53, 12.50, Kind.M),
			star("Kapteyn's Star", 5, 11, 41, -45, 1, 12.80, Kind.M),
			star("Lacaille 8760", 21, 17, 15, -38, 52, 12.90, Kind.M),
			star("Kruger 60", 22, 28, 0, 57, 42, 13.10, Kind.M),
			star("Altair", 19, 50, 47, 8, 52, 16.70, Kind.A),
			star(GLIESE_667_C, 17, 18, 57, -34, 59, 23.6, Kind.M),
			star("Vega", 18, 36, 56, 38, 47, 25.0, Kind.A),
			star("Fomalhaut", 22, 57, 39, -29, 37, 25.1, Kind.A),
			star("Pollux", 7, 45, 19, 28, 2, 33.8, Kind.K),
			star("Arcturus", 14, 15, 40, 19, 11, 36.7, Kind.K),
			star("Capella", 5, 16, 41, 46, 0, 42.9, Kind.G),
			// Further stars with charted planetary systems.
			star(NUT, 5, 35, 0, 2, 20, 33.5, Kind.G),
			star(KEPLER_452, 19, 44, 1, 44, 17, 1800, Kind.G),
			star(OGLE_2005_BLG_390L, 17, 54, 19, -30, 22, 21500, Kind.M),
			star(M13_V11, 16, 41, 41, 36, 28, 24200, Kind.M));

	private static Star star(String name, int raH, int raM, int raS,
			int decD, int decM, double lightYears, Kind kind) {
		// Sexagesimal hours to decimal hours: 14h 29m 43s gives about 14.495.
		double ra = raH + raM / 60.0 + raS / 3600.0;
		// The sign comes from the degrees alone, and minutes add to their magnitude: -62° 41'
		// gives -62.683. A zero degree count reads as north, so Ross 128's 0° 48' gives +0.8.
		double dec = Math.signum(decD == 0 ? 1.0F : decD) * (Math.abs(decD) + decM / 60.0);
		return new Star(name, ra, dec, lightYears, kind);
	}

	private NearbyStars() {}

	/** Find a chart star by name; Sol is not among them. */
	public static Optional<Star> find(String name) {
		return STARS.stream().filter(star -> star.name().equals(name)).findFirst();
	}

	/**
	 * A star's place in light years, the frame every ship flies in. Sol sits
	 * at the origin, the rest where the sky puts them.
	 */
	public static Optional<Vector3> position(String name) {
		if (SOL.equals(name)) return Optional.of(new Vector3(0.0, 0.0, 0.0));
		return STARS.stream().filter(entry -> entry.name().equals(name))
				.findFirst().map(Star::position);
	}

	public static String lightYearsText(double lightYears) {
		// Locale.ROOT keeps a '.' decimal point. From 100 up there are no decimals, so 1800 prints
		// "1800" and 4.24 prints "4.2".
		return String.format(Locale.ROOT, lightYears >= 100 ? "%.0f" : "%.1f", lightYears);
	}

	/** Light years between two stars, when both have a place in the chart. */
	public static OptionalDouble lightYearsBetween(String a, String b) {
		Optional<Vector3> from = position(a);
		Optional<Vector3> to = position(b);
		// An unknown name, null included, gives empty; the same name twice gives 0.
		if (from.isEmpty() || to.isEmpty()) return OptionalDouble.empty();
		double dx = from.get().x() - to.get().x();
		double dy = from.get().y() - to.get().y();
		double dz = from.get().z() - to.get().z();
		return OptionalDouble.of(Math.sqrt(dx * dx + dy * dy + dz * dz));
	}

}
