package io.github.branelia.lantea.core.structure;

import java.util.Objects;

/**
 * Which of the four corner beams of a gate frame cell stand, judged by their
 * distance from the ring centre.
 */
public final class GateFrameBeams {

  /** The corner beams, in mask bits. */
  public static final int BOTTOM_LOW = 1;

  public static final int BOTTOM_HIGH = 2;
  public static final int TOP_LOW = 4;
  public static final int TOP_HIGH = 8;

  /** A beam's thickness, in blocks. */
  public static final double SIDE = 0.09375;

  /** A beam whose farthest point is at most this far from the centre stands. */
  static final double NEAREST = 2.496;

  /** A beam whose nearest point is at least this far from the centre stands. */
  static final double FARTHEST = 3.374;

  private static final double CENTRE_ACROSS = 0.5;
  private static final double CENTRE_UP = 3.5;

  private GateFrameBeams() {}

  /** The keep mask for the cage cell at {@code cell}. */
  public static int standing(StargateStructureOffset cell) {
    Objects.requireNonNull(cell, "cell");
    int mask = 0;
    for (int corner : new int[] {BOTTOM_LOW, BOTTOM_HIGH, TOP_LOW, TOP_HIGH}) {
      // A high or top beam is pushed in by 1 - SIDE so that it ends flush with the cell edge:
      // across 0 gives 0.90625.
      double across = cell.across() + (high(corner) ? 1 - SIDE : 0);
      double up = cell.up() + (top(corner) ? 1 - SIDE : 0);
      if (clear(across, up)) {
        mask |= corner;
      }
    }
    return mask;
  }

  /** Whether a beam stands at the high end across. */
  public static boolean high(int corner) {
    return corner == BOTTOM_HIGH || corner == TOP_HIGH;
  }

  public static boolean top(int corner) {
    return corner == TOP_LOW || corner == TOP_HIGH;
  }

  /** The corner of the cell a point settles to. */
  public static int corner(double across, double up) {
    // Both axes split at half a cell, and a point exactly on 0.5 settles to the high or top side.
    return across < CENTRE_ACROSS
        ? (up < 0.5 ? BOTTOM_LOW : TOP_LOW)
        : (up < 0.5 ? BOTTOM_HIGH : TOP_HIGH);
  }

  private static boolean clear(double across, double up) {
    // The distance from the centre to the beam's nearest point, taken on both axes.
    double near = Math.hypot(gap(across), gap(up, CENTRE_UP));
    // The distance to the beam's farthest point, using whichever edge of each axis lies farther
    // out.
    double far =
        Math.hypot(
            Math.max(
                Math.abs(across - CENTRE_ACROSS),
                Math.abs(across + SIDE - CENTRE_ACROSS)),
            Math.max(Math.abs(up - CENTRE_UP), Math.abs(up + SIDE - CENTRE_UP)));
    // A beam stands only when it lies wholly inside the inner circle or wholly outside the outer
    // one, so a beam crossing the band between them drops.
    return far <= NEAREST || near >= FARTHEST;
  }

  /** The distance from a beam's span to a centre line, zero on the span. */
  private static double gap(double across) {
    return gap(across, CENTRE_ACROSS);
  }

  private static double gap(double from, double centre) {
    // A span that lies wholly beyond the centre is measured from its near end.
    if (centre < from) {
      return from - centre;
    }
    // The span runs from {@code from} to {@code from + SIDE}.
    return Math.max(0, centre - (from + SIDE));
  }
}
