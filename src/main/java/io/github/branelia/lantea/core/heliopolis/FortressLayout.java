/*
 * Fixed positions in the fortress, such as the floor level, the gate and the DHD cell, plus a
 * GateHouse placed at the gate's cell.
 */
package io.github.branelia.lantea.core.heliopolis;

import io.github.branelia.lantea.core.galaxy.GateHouse;

public final class FortressLayout {

	public static final int FLOOR_Y = 106;

	public static final Cell ORIGIN = new Cell(41, 106, 0);

	public static final int FLOOR_RADIUS = 6;

	public static final Cell GATE = new Cell(0, 0, -2);

	public static final Cell DHD = new Cell(0, 1, 21);

	public static final GateHouse HOUSE = new GateHouse(
			GATE.x, GATE.y, GATE.z,
			6, 2);

	public static final int SHELTERED = 48;

	private FortressLayout() {}

	/**
	 * Integer block position compared by value.
	 */
	public record Cell(int x, int y, int z) {}
}
