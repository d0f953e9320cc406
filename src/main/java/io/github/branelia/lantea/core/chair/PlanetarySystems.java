package io.github.branelia.lantea.core.chair;

import java.util.List;
import java.util.OptionalInt;

/**
 * The hand built planetary systems of the Milky Way and the shapes they take
 * as they turn in the 2D page.
 */
public final class PlanetarySystems {

	/** Real seconds one year lasts for a world at orbit 1.0. */
	public static final double YEAR_SECONDS = 20.0;

	/** A world's painted surface. */
	public enum Look { ROCK, DESERT, OCEAN, GAS, ICE, DWARF, BELT, FOREST, LAVA }

	/** A planet's companion: where it circles, how fast, how big, and its starting phase. */
	public record Moon(String name, double reach, double speed, double size, double phase) {
		public boolean named() { return !name.isEmpty(); }
	}

	/** One body of a system: its orbit around the host star, its size in kilometres, its look. */
	public record World(String name, double orbit, double size, Look look,
			double phase, List<Moon> moons, boolean ring, boolean marked) {

		/**
		 * This copies the list so later changes to the caller's list don't reach the world.
		 * List.copyOf throws on a null list or a null moon.
		 */
		public World { moons = List.copyOf(moons); }

		/** Its year from its orbit, by Kepler's third law. */
		public double years() { return Math.pow(orbit, 1.5); }

		public boolean named() { return !name.isEmpty(); }

		public boolean moon() { return !moons.isEmpty(); }
	}

	/** A star's system: the chart star it answers to, and the worlds it keeps. */
	public record Charted(String star, List<World> worlds, boolean giant) {
		public Charted(String star, List<World> worlds) { this(star, worlds, false); }
	}

	/** True when the star of the charted system lies beyond {@link NearbyStars#REACH_LY}. */
	public static boolean far(int index) {
		// Out of range indexes fall back to Sol, which is not in NearbyStars.STARS, so they give
		// false.
		return NearbyStars.find(charted(index).star()).map(NearbyStars.Star::far).orElse(false);
	}

	public static boolean aboutGiant(List<World> worlds) {
		// Matches by identity: only the list instances held in MILKY_WAY count, and an equal copy
		// gives false.
		for (Charted charted : MILKY_WAY) if (charted.worlds() == worlds) return charted.giant();
		return false;
	}

	/**
	 * Shared by earth and lantea. Its empty name makes it unnamed.
	 */
	private static final List<Moon> ONE_MOON = List.of(new Moon("", 2.4, 1.1, 0.34, 0.0));

	/** The solar system, with the asteroid belt as an unnamed body. */
	public static final List<World> SOL = List.of(
			new World("mercury", 0.387, 2440, Look.ROCK, 0.4, List.of(), false, false),
			new World("venus", 0.723, 6052, Look.DESERT, 2.1, List.of(), false, false),
			new World("earth", 1.0, 6371, Look.OCEAN, 5.0, ONE_MOON, false, true),
			new World("mars", 1.524, 3390, Look.DESERT, 3.4, List.of(), false, false),
			new World("", 2.7, 0, Look.BELT, 0.0, List.of(), false, false),
			new World("jupiter", 5.203, 69911, Look.GAS, 1.2, List.of(), false, false),
			new World("saturn", 9.537, 58232, Look.GAS, 4.4, List.of(), true, false),
			new World("uranus", 19.19, 25362, Look.ICE, 2.6, List.of(), false, false),
			new World("neptune", 30.07, 24622, Look.ICE, 0.9, List.of(), false, false));

	/** Nut's single world and its three moons. */
	public static final List<World> NUT = List.of(
			new World("abydos", 0.9, 6000, Look.DESERT, 1.0,
					List.of(
							new Moon("edfu", 2.3, 1.0, 0.36, 0.0),
							new Moon("dja_net", 3.4, 0.62, 0.26, 2.3),
							new Moon("nuturo", 4.6, 0.38, 0.17, 4.4)),
					false, true));
	public static final List<World> KEPLER_452 = List.of(
			new World("nox", 1.046, 10400, Look.FOREST, 2.2, List.of(), false, true));

	public static final List<World> GLIESE_667_C = List.of(
			new World("", 0.44, 6000, Look.ROCK, 3.9, List.of(), false, false),
			new World("heliopolis", 1.1, 8000, Look.OCEAN, 0.8, List.of(), false, true));

	public static final List<World> OGLE_2005_BLG_390L = List.of(
			new World("arkhan", 0.9, 6400, Look.FOREST, 3.1, List.of(), false, true),
			new World("ogle_390lb", 2.6, 10000, Look.ICE, 0.6, List.of(), false, false));

	public static final List<World> M13_V11 = List.of(
			new World("praclarush", 1.5, 5800, Look.LAVA, 2.6, List.of(), false, true));

	public static final List<World> ROSS_128 = List.of(
			new World("ross_128b", 0.4, 7000, Look.ROCK, 4.6, List.of(), false, false),
			new World("pxy887", 1.0, 6500, Look.FOREST, 1.4, List.of(), false, true));

	/** Two of Lantea's outer worlds share one orbit, half a turn apart. */
	private static final double SHARED_ORBIT = 21.0;
	/**
	 * The dwarf sits at SHARED_PHASE + π. Equal orbits give equal years, so the two stay half a
	 * turn apart and opposite() holds for them.
	 */
	private static final double SHARED_PHASE = 1.7;

	/** Lantea's own system. */
	public static final List<World> LANTEA = List.of(
			new World("", 0.31, 3100, Look.ROCK, 2.4, List.of(), false, false),
			new World("", 0.55, 5200, Look.DESERT, 0.7, List.of(), false, false),
			new World("lantea", 0.95, 6600, Look.OCEAN, 4.1, ONE_MOON, false, true),
			new World("light_bugs", 1.42, 5900, Look.ROCK, 1.9, List.of(), false, false),
			new World("", 2.05, 4100, Look.DESERT, 5.3, List.of(), false, false),
			new World("", 3.0, 0, Look.BELT, 0.0, List.of(), false, false),
			new World("", 4.6, 61000, Look.GAS, 3.2, List.of(), true, false),
			new World("", 7.8, 21000, Look.ICE, 0.3, List.of(), false, false),
			new World("", 13.0, 17000, Look.ICE, 4.8, List.of(), false, false),
			new World("", SHARED_ORBIT, 54000, Look.GAS, SHARED_PHASE, List.of(), false, false),
			new World("", SHARED_ORBIT, 1500, Look.DWARF, SHARED_PHASE + Math.PI, List.of(), false, false));

	/** Every charted Milky Way system, addressed by index. */
	public static final List<Charted> MILKY_WAY = List.of(
			new Charted(NearbyStars.SOL, SOL),
			new Charted(NearbyStars.NUT, NUT),
			new Charted(NearbyStars.KEPLER_452, KEPLER_452),
			new Charted(NearbyStars.GLIESE_667_C, GLIESE_667_C),
			new Charted(NearbyStars.OGLE_2005_BLG_390L, OGLE_2005_BLG_390L),
			new Charted(NearbyStars.M13_V11, M13_V11, true),
			new Charted(NearbyStars.ROSS_128, ROSS_128));

	private PlanetarySystems() {}

	/** The charted system for an index, falling back to the first when out of range. */
	public static Charted charted(int index) {
		// Sol sits at index 0, so any bad index reads as the solar system. LANTEA is not in
		// MILKY_WAY.
		return index >= 0 && index < MILKY_WAY.size() ? MILKY_WAY.get(index) : MILKY_WAY.get(0);
	}

	/** The chart index of the system around this star. */
	public static OptionalInt charted(String star) {
		for (int i = 0; i < MILKY_WAY.size(); i++) {
			// The first match wins; a null star gives empty.
			if (MILKY_WAY.get(i).star().equals(star)) return OptionalInt.of(i);
		}
		return OptionalInt.empty();
	}

	/** The outermost reach of a system, the span the whole layout fits inside. */
	public static double reach(List<World> system) {
		double furthest = 0.0;
		// Only world orbits count, not moon reach; an empty system gives 0.
		for (World world : system) furthest = Math.max(furthest, world.orbit());
		return furthest;
	}

	/** An orbit's ring radius as a compressed fraction of the system's reach. */
	public static double ringRadius(double orbit, double reach) {
		double pull = 0.42;
		// An exponent below 1 spreads inner orbits out. With Sol's reach of 30.07, Earth's ring
		// sits at about 0.24 and Mercury's at 0.16, instead of 0.033 and 0.013.
		return Math.pow(orbit / reach, pull);
	}

	/** The drawn size of a world from its size in kilometres. */
	public static double worldSize(double kilometres) {
		// A floor of 0.013 keeps size-0 belts visible. Jupiter's 69911 km gives about 0.068 and
		// Earth's 6371 km about 0.033.
		return 0.013 + 0.055 * Math.pow(kilometres / 70000.0, 0.42);
	}

	/** Where in its orbit a world stands at a moment, in radians. */
	public static double angle(World world, double seconds) {
		// The result is in unwrapped radians. A world at orbit 1.0 turns once every 20 seconds;
		// orbit 4.0 has 8 years, so a turn takes 160 seconds.
		return world.phase() + 2.0 * Math.PI * seconds / (YEAR_SECONDS * world.years());
	}

	/** True when two worlds share an orbit and stand half a turn apart. */
	public static boolean opposite(World one, World other) {
		if (Math.abs(one.orbit() - other.orbit()) > 1e-9) return false;
		// The modulo counts phases that differ by 3π as opposite too. Both checks allow 1e-9 for
		// float error.
		double apart = Math.abs(one.phase() - other.phase()) % (2.0 * Math.PI);
		return Math.abs(apart - Math.PI) < 1e-9;
	}
}
