/*
 * Timing for a 48-second scripted show: fixed marks in seconds, captions keyed by time, and a
 * clock that stops advancing at FREEZE. The radius helper reads that stopped clock, so a growing
 * sphere starts at NUCLEATE and holds its final size after FREEZE.
 */
package io.github.branelia.lantea.core.chair;

public final class VacuumDecayShow {
  public static final double SECONDS = 48.0;
  /**
   * 48 seconds at 20 ticks per second gives 960 ticks.
   */
  public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);
  public static final double TREMBLE = 3.0;
  public static final double CURVE = 10.0;
  public static final double TUNNEL = 19.0;
  public static final double POINT = 22.0;
  public static final double NUCLEATE = 25.0;
  public static final double FREEZE = 38.2;
  public static final double FADE = 46.8;
  public static final double STOP_SHORT = 0.3;

  public static final Captions CAPTIONS = new Captions(
      "lantea.vacuum_decay", SECONDS,
      0.0, "",
      3.5, "emptiness",
      10.5, "ledge",
      16.5, "deeper",
      22.0, "crossing",
      27.5, "inside",
      33.0, "wall",
      38.6, "undone",
      43.2, "restraint");

  private VacuumDecayShow() {}

  public static double smooth(double fraction) {
    return Captions.smooth(fraction);
  }

  public static double motion(double seconds) {
    return Math.min(seconds, FREEZE);
  }

  public static boolean frozen(double seconds) {
    return seconds > FREEZE;
  }

  public static double radius(double seconds, double reach) {
    double t = motion(seconds);
    // Before NUCLEATE there is nothing to draw.
    if (t < NUCLEATE) return 0.0;
    double u = (t - NUCLEATE) / (FREEZE - NUCLEATE);
    // u runs from 0 at NUCLEATE to 1 at FREEZE and after. With reach 1.0, radius is 0.015 at 25s
    // and exactly 1.0 from 38.2s on. A reach below 0.015 leaves the radius fixed at 0.015.
    return 0.015 + Math.pow(u, 2.3) * Math.max(0.0, reach - 0.015);
  }
}
