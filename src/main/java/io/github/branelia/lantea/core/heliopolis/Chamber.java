/*
 * Describes a regular octagonal chamber centred on MIDDLE_X, MIDDLE_Z: walls where a square of
 * half-width APOTHEM is cut by a diamond, a pillar box at each end of each flat wall, and a round
 * three-step dais carrying a device. Point tests such as solid and standing feed block tests that
 * sample an 8 by 8 grid of points in each block column.
 */
package io.github.branelia.lantea.core.heliopolis;

public final class Chamber {

	public static final int MIDDLE_X = 23;

	public static final int MIDDLE_Z = 11;

	public static final int FLOOR = -9;

	public static final double APOTHEM = 8.0;

	public static final double DIAGONAL = APOTHEM * Math.sqrt(2);

	/**
	 * Half the length of each flat wall: the diamond cut meets the wall about 3.31 out from its
	 * middle.
	 */
	public static final double CORNER = DIAGONAL - APOTHEM;

	public static final int WALL_HEIGHT = 12;

	public static final double PANEL_WIDTH = 5.0;

	public static final double PANEL_HEIGHT = 10.0;

	public static final double PANEL_FOOT = 1.0;

	public static final double PILLAR_ALONG = 1.5;

	public static final double PILLAR_OUT = 1.0;

	public static final double ANCHOR = 5.5;

	/**
	 * Each step is {outer radius, top height}, widest first.
	 */
	public static final double[][] DAIS = { { 4.0, 0.25 }, { 3.2, 0.50 }, { 2.4, 0.75 } };

	public static final double DEVICE_RADIUS = 0.56;

	public static final double DEVICE_HEIGHT = 1.22;

	public static final double DEVICE_REACH = 0.6;

	public static final double DOME_RADIUS = 0.23;

	public static final double DOME_FOOT = 1.05;

	/**
	 * Each ring is {outer radius, height} from the inside out; the first ring that fits a radius
	 * wins.
	 */
	public static final double[][] DEVICE_RINGS = {
			{ 0.25, 1.05 },
			{ 0.36, 1.09 }, { 0.40, 1.03 }, { 0.52, 1.06 },
			{ 0.56, 0.99 } };

	private Chamber() {}

	public enum Wall {

		EAST(1, 0, "far"),

		SOUTH(0, 1, "side"),

		WEST(-1, 0, "door"),

		NORTH(0, -1, "side");

		private final int outX;
		private final int outZ;
		private final String look;

		Wall(int outX, int outZ, String look) {
			this.outX = outX;
			this.outZ = outZ;
			this.look = look;
		}

		public int outX() {
			return outX;
		}

		public int outZ() {
			return outZ;
		}

		public String look() {
			return look;
		}

		/**
		 * Returns {min x, max x, min z, max z} relative to the middle, for end -1 or +1 along the
		 * wall; for end +1 the box runs from 1.81 to 3.31 along it.
		 */
		public double[] pillar(int end) {
			double along0 = end * CORNER;
			double along1 = end * (CORNER - PILLAR_ALONG);
			double out0 = APOTHEM - PILLAR_OUT;
			double lo = Math.min(along0, along1);
			double hi = Math.max(along0, along1);
			if (outX != 0) {
				return outX > 0
						? new double[] { out0, APOTHEM, lo, hi }
						: new double[] { -APOTHEM, -out0, lo, hi };
			}
			return outZ > 0
					? new double[] { lo, hi, out0, APOTHEM }
					: new double[] { lo, hi, -APOTHEM, -out0 };
		}
	}

	public static boolean solid(double x, double z) {
		double dx = x - MIDDLE_X;
		double dz = z - MIDDLE_Z;
		if (Math.abs(dx) >= APOTHEM || Math.abs(dz) >= APOTHEM
				|| Math.abs(dx) + Math.abs(dz) >= DIAGONAL) {
			return true;
		}
		for (Wall wall : Wall.values()) {
			for (int end = -1; end <= 1; end += 2) {
				double[] box = wall.pillar(end);
				if (dx >= box[0] && dx <= box[1] && dz >= box[2] && dz <= box[3]) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean inside(double x, double y, double z) {
		return y >= FLOOR && y < FLOOR + WALL_HEIGHT && !solid(x, z);
	}

	public static boolean touches(int x, int z) {
		for (int i = 0; i < 8; i++) {
			for (int k = 0; k < 8; k++) {
				if (solid(x + (i + 0.5) / 8.0, z + (k + 0.5) / 8.0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Steps narrow inward, so the last step the radius fits under wins: r = 3.0 fits under 4.0 and
	 * 3.2 and gets 0.5.
	 */
	public static double daisTop(double x, double z) {
		double r = Math.hypot(x - MIDDLE_X, z - MIDDLE_Z);
		double top = 0.0;
		for (double[] step : DAIS) {
			if (r < step[0]) {
				top = step[1];
			}
		}
		return top;
	}

	public static double standing(double x, double z) {
		double r = Math.hypot(x - MIDDLE_X, z - MIDDLE_Z);
		double dais = daisTop(x, z);
		if (r < DEVICE_RADIUS) {
			double foot = DAIS[DAIS.length - 1][1];
			return foot + device(r);
		}
		return dais;
	}

	/**
	 * Inside DOME_RADIUS a spherical cap rises from 1.05 at its rim to 1.22 at the centre; outside
	 * it the rings give flat heights, and 0 beyond them.
	 */
	static double device(double r) {
		if (r < DOME_RADIUS) {
			double t = r / DOME_RADIUS;
			return DOME_FOOT + (DEVICE_HEIGHT - DOME_FOOT) * Math.sqrt(1 - t * t);
		}
		for (double[] ring : DEVICE_RINGS) {
			if (r < ring[0]) {
				return ring[1];
			}
		}
		return 0.0;
	}

	public static double highest(int x, int z) {
		double top = 0.0;
		for (int i = 0; i < 8; i++) {
			for (int k = 0; k < 8; k++) {
				top = Math.max(top, standing(x + (i + 0.5) / 8.0, z + (k + 0.5) / 8.0));
			}
		}
		return top;
	}

	/**
	 * Returns the part of the device's bounding box inside block x, y, z in block-local
	 * coordinates, or null. At y = FLOOR the box spans 0.75 to 1.0 in height, at FLOOR + 1 the
	 * full block, at FLOOR + 2 nothing; block x = 22 gets x from 0.4 to 1.0.
	 */
	public static double[] deviceIn(int x, int y, int z) {
		int row = y - FLOOR;
		double foot = DAIS[DAIS.length - 1][1];
		double top = foot + DEVICE_HEIGHT + 0.03;
		double y0 = Math.max(foot - row, 0.0);
		double y1 = Math.min(top - row, 1.0);
		double x0 = Math.max((MIDDLE_X - DEVICE_REACH) - x, 0.0);
		double x1 = Math.min((MIDDLE_X + DEVICE_REACH) - x, 1.0);
		double z0 = Math.max((MIDDLE_Z - DEVICE_REACH) - z, 0.0);
		double z1 = Math.min((MIDDLE_Z + DEVICE_REACH) - z, 1.0);
		if (y1 <= y0 || x1 <= x0 || z1 <= z0) {
			return null;
		}
		return new double[] { x0, y0, z0, x1, y1, z1 };
	}

	public enum Quarter {

		NORTH_EAST(+1, -1, 'a', Wall.EAST),

		SOUTH_EAST(+1, +1, 'b', Wall.SOUTH),

		SOUTH_WEST(-1, +1, 'c', Wall.WEST),

		NORTH_WEST(-1, -1, 'd', Wall.NORTH);

		private final int signX;
		private final int signZ;
		private final char writing;
		private final Wall next;

		Quarter(int signX, int signZ, char writing, Wall next) {
			this.signX = signX;
			this.signZ = signZ;
			this.writing = writing;
			this.next = next;
		}

		public int signX() {
			return signX;
		}

		public int signZ() {
			return signZ;
		}

		public char writing() {
			return writing;
		}

		public Wall next() {
			return next;
		}

		/**
		 * Points on the middle lines count as east or south.
		 */
		public static Quarter of(int x, int z) {
			boolean east = x >= MIDDLE_X;
			boolean south = z >= MIDDLE_Z;
			if (east) {
				return south ? SOUTH_EAST : NORTH_EAST;
			}
			return south ? SOUTH_WEST : NORTH_WEST;
		}
	}

	public static FortressLayout.Cell device() {
		return new FortressLayout.Cell(MIDDLE_X, FLOOR, MIDDLE_Z);
	}

	/**
	 * Floor makes corners uneven: NORTH_EAST gets floor(5.5) = 5 east but floor(-5.5) = -6 north,
	 * landing at (28, FLOOR, 5).
	 */
	public static FortressLayout.Cell anchor(Quarter quarter) {
		return new FortressLayout.Cell(MIDDLE_X + (int) Math.floor(quarter.signX * ANCHOR),
				FLOOR, MIDDLE_Z + (int) Math.floor(quarter.signZ * ANCHOR));
	}
}
