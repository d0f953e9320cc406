package io.github.branelia.lantea.core.jumper;

/**
 * The seats' reach: a box around each seat, turned with the seat's facing.
 * Pure; the shape supplies the seats.
 */
public final class JumperSeats {

  /** The reach box around a seat, in the seat's facing. */
  private static final double AHEAD = 0.55;
  private static final double BEHIND = 0.75;
  private static final double ASIDE = 0.55;
  private static final double OVER = 1.3;

  private JumperSeats() {
  }

  /** The seat count. */
  public static int count() {
    return JumperShape.SEATS.length;
  }

  /** The local x of a seat. */
  public static double x(int seat) {
    // Seat rows are x, z, top, facing; the index is not range-checked here.
    return JumperShape.SEATS[seat][0];
  }

  /** The local z of a seat. */
  public static double z(int seat) {
    return JumperShape.SEATS[seat][1];
  }

  /** The seat top. */
  public static double top(int seat) {
    return JumperShape.SEATS[seat][2];
  }

  /** The seat's facing, degrees. */
  public static double facing(int seat) {
    return JumperShape.SEATS[seat][3];
  }

  /**
   * Which seat a local position is in reach of, the nearest when several
   * are, or {@code -1} for none.
   *
   * @param dx local x
   * @param dy local height
   * @param dz local z
   */
  public static int at(double dx, double dy, double dz) {
    int found = -1;
    double nearest = Double.POSITIVE_INFINITY;
    for (int seat = 0; seat < count(); seat++) {
      double ox = dx - x(seat);
      double oz = dz - z(seat);
      double facing = Math.toRadians(facing(seat));
      // This projects the offset onto the facing. At facing 0, ahead is -oz and aside is |ox|.
      double ahead = ox * Math.sin(facing) - oz * Math.cos(facing);
      double aside = Math.abs(ox * Math.cos(facing) + oz * Math.sin(facing));
      // The reach is 0.55 ahead, 0.75 behind, 0.55 to either side, and from height 0.25 up to 1.3
      // over the seat top.
      if (ahead > AHEAD || ahead < -BEHIND || aside > ASIDE
          || dy < 0.25
          || dy > top(seat) + OVER) {
        continue;
      }
      double far = ox * ox + oz * oz;
      // Nearest is by horizontal squared distance; the strict < keeps the lower seat index on a
      // tie.
      if (far < nearest) {
        nearest = far;
        found = seat;
      }
    }
    return found;
  }

}
