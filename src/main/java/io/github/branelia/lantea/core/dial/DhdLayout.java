/*
 * Geometry of a round dial face on a 600-unit square. A central dome sits inside radius 95,
 * surrounded by two rings of keys. Inner-ring symbols are numbered from 0 and outer-ring symbols
 * continue after them. symbolAt maps a point to a key, and the other methods place and size the
 * glyph for a given key.
 */
package io.github.branelia.lantea.core.dial;

import io.github.branelia.lantea.core.structure.GateKind;

public final class DhdLayout {
  public static final double SIZE = 600;
  public static final double CENTRE = SIZE / 2;
  public static final double DOME_RADIUS = 95;
  public static final int NONE = -1;
  public static final int DOME = -2;

  /**
   * 19 plus 20 gives 39 keys; Pegasus has 18 plus 18, giving 36.
   */
  public static final DhdLayout MILKY_WAY = new DhdLayout(19, 20);
  public static final DhdLayout PEGASUS = new DhdLayout(18, 18);

  private static final double GAP_RADIANS = 0.028;

  private record Ring(double innerRadius, double outerRadius, int count, int firstSymbol) {
    double step() {
      return Math.PI * 2 / count;
    }

    boolean holds(int symbol) {
      return symbol >= firstSymbol && symbol < firstSymbol + count;
    }
  }

  private final Ring inner;
  private final Ring outer;

  private DhdLayout(int innerKeys, int outerKeys) {
    this.inner = new Ring(112, 186, innerKeys, 0);
    this.outer = new Ring(191, 266, outerKeys, innerKeys);
  }

  public static DhdLayout of(GateKind kind) {
    // Any kind other than PEGASUS uses the Milky Way layout.
    return kind == GateKind.PEGASUS ? PEGASUS : MILKY_WAY;
  }

  public int symbols() {
    return inner.count() + outer.count();
  }

  public int symbolAt(double x, double y) {
    double dx = x - CENTRE;
    double dy = y - CENTRE;
    double radius = Math.hypot(dx, dy);
    if (radius <= DOME_RADIUS) return DOME;
    Ring ring = within(inner, radius) ? inner : within(outer, radius) ? outer : null;
    // Points in the 186 to 191 gap, or beyond 266, hit no key.
    if (ring == null) return NONE;
    // Adding π/2 measures the angle from straight up, matching angle(). The half step centres each
    // key on its angle. The point (300,150) gives -π/2, then 0, then step/2, so it lands on key 0.
    double fromTop = Math.atan2(dy, dx) + Math.PI / 2 + ring.step() / 2;
    double wrapped = ((fromTop % (Math.PI * 2)) + (Math.PI * 2)) % (Math.PI * 2);
    // The min guards against rounding that could produce an index equal to count.
    int key = Math.min((int) (wrapped / ring.step()), ring.count() - 1);
    return ring.firstSymbol() + key;
  }

  public double angle(int symbol) {
    Ring ring = ringOf(symbol);
    return -Math.PI / 2 + (symbol - ring.firstSymbol()) * ring.step();
  }

  public double radius(int symbol) {
    Ring ring = ringOf(symbol);
    return (ring.innerRadius() + ring.outerRadius()) / 2;
  }

  public double glyphSize(int symbol) {
    Ring ring = ringOf(symbol);
    double arc = radius(symbol) * (ring.step() - GAP_RADIANS * 2);
    // Bounded by ring depth minus 16, arc length minus 12, and 56. The Milky Way inner ring gives
    // min(58, about 29, 56), which is about 29.
    return Math.min(Math.min(ring.outerRadius() - ring.innerRadius() - 16, arc - 12), 56);
  }

  public double keyRotationDegrees(int symbol) {
    Ring ring = ringOf(symbol);
    return (symbol - ring.firstSymbol()) * 360.0 / ring.count();
  }

  public boolean onInnerRing(int symbol) {
    return ringOf(symbol) == inner;
  }

  private static boolean within(Ring ring, double radius) {
    return radius >= ring.innerRadius() && radius <= ring.outerRadius();
  }

  private Ring ringOf(int symbol) {
    if (inner.holds(symbol)) return inner;
    if (outer.holds(symbol)) return outer;
    // Symbols past both rings are rejected, for example 39 on the Milky Way layout.
    throw new IllegalArgumentException("no key for symbol " + symbol);
  }
}
