package io.github.branelia.lantea.core.jumper;

/**
 * A gate that is not ours, with what an approach to it depends on.
 *
 * @param normalX      together with {@code normalZ}, one of the four ways
 * @param innerRadius  the hole's radius, {@link #fits() checked} before
 *                     anything is flown into it
 * @param way          the state of the gate
 */
public record ForeignGate(double x, double y, double z, int normalX, int normalZ,
	double innerRadius, Way way, double distance) {

	public enum Way {
		OPEN,
		OPENING,
		SHIELDED
	}

	public ForeignGate {
		// Only the four unit normals pass: one of the two is plus or minus one and the other is
		// zero.
		if (Math.abs(normalX) + Math.abs(normalZ) != 1)
			throw new IllegalArgumentException("a gate faces one way of the four");
	}

	/** Wide enough for the hull. */
	public boolean fits() {
		// Compared with the hull's radius of 2.25.
		return innerRadius >= JumperAutopilot.HULL_RADIUS;
	}
}
