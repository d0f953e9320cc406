package io.github.branelia.lantea.core.jumper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The cells drones hang in on a rack. The rows repeat every {@link #PERIOD}
 * blocks, so each of the three phases has its own list of cells, measured
 * within one block of height.
 */
public final class DroneRackCells {

	private DroneRackCells() {}

	public static final int PERIOD = 3;

	public static final double WIDTH = 0.5;
	public static final double PITCH = 0.375;
	public static final double HEIGHT = 0.5;
	public static final double REACH = 0.2425;
	/** Height of the first row's bottom edge. */
	public static final double LIFT = 0.05499999999999999;
	/** How far a cell may stick out of its block before it reaches a side. */
	static final double SLACK = 0.12;

	/** The most cells any phase has. */
	public static final int MOST;

	/** A face of the block a cell sticks out of. */
	public enum Side {
		LEFT, UP, DOWN
	}

	public record Cell(int row, double x, double y, Set<Side> reaches) {
		public double bottom() {
			return y - REACH;
		}
		public double top() {
			return y + REACH;
		}
	}

	// indexed by phase
	private static final List<List<Cell>> CELLS = new ArrayList<>();

	public static final int FOOT = 0;
	/** Added to a cell's distance when it reaches a side that does not join. */
	static final double CLAIM = 0.25;

	static {
		// Eight rows of 0.375 fill the three-block period. Row middles run 0.2425, 0.6175, 0.9925,
		// 1.3675 and on, so phase 0 holds rows 0 to 2, phase 1 rows 3 and 4, and phase 2 rows 5 to
		// 7.
		int rows = (int) Math.round(PERIOD / PITCH);
		int most = 0;
		for (int phase = 0; phase < PERIOD; phase++) {
			List<Cell> inside = new ArrayList<>();
			List<Cell> reaching = new ArrayList<>();
			for (int row = 0; row < rows; row++) {
				double middle = (row + 0.5) * PITCH + LIFT;
				if ((int) Math.floor(middle) == phase) {
					double y = middle - phase;
					// odd rows are staggered by half a cell
					for (int column = 0; column < 2; column++) {
						double x = (row % 2 == 0 ? 0 : WIDTH / 2) + column * WIDTH;
						Set<Side> reaches = EnumSet.noneOf(Side.class);
						// Only the unstaggered first column, at x 0, sticks out to the left. The
						// epsilon keeps the staggered 0.25 from counting.
						if (x - WIDTH / 2 < -1e-9)
							reaches.add(Side.LEFT);
						// With SLACK at 0.12, a cell reaches up when y is above 0.8775, as row 2
						// at 0.9925 does. It reaches down when y is below 0.1225, as row 5 at
						// 0.1175 does.
						if (y + REACH > 1 + SLACK)
							reaches.add(Side.UP);
						if (y - REACH < -SLACK)
							reaches.add(Side.DOWN);
						Cell cell = new Cell(row, x, y,
							Collections.unmodifiableSet(reaches));
						// cells reaching a side go last, after all inner ones
						(reaches.isEmpty() ? inside : reaching).add(cell);
					}
				}
			}
			// Bit i of a rack mask is index i here, so reaching cells take the highest bits and
			// are filled and held last.
			inside.addAll(reaching);
			CELLS.add(Collections.unmodifiableList(inside));
			most = Math.max(most, inside.size());
		}
		// This is six, from phases 0 and 2; phase 1 has four.
		MOST = most;
	}

	/** The phase {@code up} blocks along from {@code phase}. */
	public static int phase(int phase, int up) {
		return Math.floorMod(phase + up, PERIOD);
	}

	public static List<Cell> cells(int phase) {
		return CELLS.get(phase);
	}

	/** The mask with every cell of the phase set. */
	public static int all(int phase) {
		// A phase has at most six cells, so the mask is at most 63.
		return (1 << cells(phase).size()) - 1;
	}

	/**
	 * The free cell nearest to the racked cells and to {@code near}, preferring
	 * lower cells on a tie; -1 if none is free.
	 */
	public static int next(int phase, int racks, Predicate<Side> free,
		Predicate<Side> joins, List<double[]> near) {
		List<Cell> cells = cells(phase);
		// Candidates are scored against the given points and every racked cell. With neither, each
		// distance is zero and only the claim and the height decide.
		List<double[]> standing = new ArrayList<>(near);
		for (int i = 0; i < cells.size(); i++)
			if ((racks & 1 << i) != 0)
				standing.add(new double[] { cells.get(i).x(), cells.get(i).y() });
		int best = -1;
		double bestFar = Double.MAX_VALUE;
		for (int i = 0; i < cells.size(); i++) {
			Cell cell = cells.get(i);
			// A taken cell, or one reaching a side that is not free, is never chosen.
			if ((racks & 1 << i) != 0 || !cell.reaches().stream().allMatch(free))
				continue;
			double far = 0;
			if (!standing.isEmpty()) {
				far = Double.MAX_VALUE;
				for (double[] other : standing)
					far = Math.min(far, Math.hypot(cell.x() - other[0], cell.y() - other[1]));
			}
			if (!cell.reaches().stream().allMatch(joins))
				far += CLAIM;
			// Within 1e-6 the lower cell wins; otherwise the earlier index keeps its place.
			if (best < 0 || far < bestFar - 1e-6
				|| Math.abs(far - bestFar) <= 1e-6 && cell.y() < cells.get(best).y() - 1e-6) {
				best = i;
				bestFar = far;
			}
		}
		return best;
	}

	/**
	 * Nothing joins here, so every reaching cell pays the claim.
	 */
	public static int next(int phase, int racks, Predicate<Side> free) {
		return next(phase, racks, free, side -> false, List.of());
	}

	public static int count(int racks) {
		return Integer.bitCount(racks);
	}

	/** Whether the cell is racked and among the first {@code drones} racked cells. */
	public static boolean holdsDrone(int racks, int drones, int cell) {
		// Drones fill racked cells in index order. The cell holds one when fewer than {@code
		// drones} racked cells lie below it.
		return (racks & 1 << cell) != 0
			&& Integer.bitCount(racks & (1 << cell) - 1) < drones;
	}

	/** Whether any racked cell reaches the given side. */
	public static boolean reaches(int phase, int racks, Side side) {
		List<Cell> cells = cells(phase);
		for (int i = 0; i < cells.size(); i++)
			if ((racks & 1 << i) != 0 && cells.get(i).reaches().contains(side))
				return true;
		return false;
	}

	/** The vertical band the racked cells fill, clamped to 0..1. */
	public static double[] span(int phase, int racks) {
		double low = 1;
		double high = 0;
		List<Cell> cells = cells(phase);
		for (int i = 0; i < cells.size(); i++)
			if ((racks & 1 << i) != 0) {
				low = Math.min(low, cells.get(i).bottom());
				high = Math.max(high, cells.get(i).top());
			}
		// Tops are clamped to 1, so row 2's top of 1.235 reads as 1. With nothing racked the band
		// is 0 to 1.
		return new double[] { Math.max(0, Math.min(low, high)),
			Math.min(1, Math.max(low, high)) };
	}
}
