/*
 * Reports a stall once the distance to the same goal has not improved by more than CLOSER for
 * PATIENCE_TICKS ticks; switching goals resets tracking.
 */
package io.github.branelia.lantea.core.chair;

public final class DroneProgress {

	public static final double CLOSER = 0.5;
	public static final int PATIENCE_TICKS = 60;

	private static final int NO_GOAL = Integer.MIN_VALUE;

	private int goal = NO_GOAL;
	private double nearest;
	private int since;

	public boolean stalled(int goal, int tick, double distance) {
		if (goal != this.goal) {
			this.goal = goal;
			nearest = distance;
			since = tick;
			return false;
		}
		// Example: with nearest 10, a distance of 9.6 does not count as progress, but 9.4 does.
		if (distance < nearest - CLOSER) {
			nearest = distance;
			since = tick;
			return false;
		}
		return tick - since >= PATIENCE_TICKS;
	}

	public void begin(int tick) {
		this.goal = NO_GOAL;
		this.nearest = 0.0;
		this.since = tick;
	}
}
