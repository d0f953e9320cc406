package io.github.branelia.lantea.core.jumper;

/**
 * The jumper's pod geometry: the pod silhouette in the cockpit frame at a
 * fold-out progress, and the tests against it. Pure: no Minecraft types.
 */
public final class JumperPods {

  /** The pod outline around its pivot, as flattened {@code x, y} corners. */
  static final double[] OUTLINE = {
      -0.953, -0.189, -0.944, -0.371, -0.931, -0.541, -0.912, -0.696, -0.874, -0.914,
      -0.841, -1.049, -0.806, -1.17, -0.756, -1.312, -0.704, -1.439, 0.297, -1.424,
      0.297, -1.294, 0.09, 0.09, -0.156, 0.434, -0.192, 0.468, -0.701, 0.442,
      -0.733, 0.404, -0.952, -0.005 };

  // The pod's length along the hull, measured from 5.0 behind the cockpit origin.
  static final double FRONT = -5.15;
  /**
   * Along is local z minus 5.0, so the pod spans local z -0.15 to 4.7.
   */
  static final double BACK = -0.3;

  /** From this fold-out on, the pods are solid. */
  public static final double SOLID_FROM = 0.05;

  /** Margin around the folded pod. */
  private static final double NEAR = 0.2;

  /** March step along a ray. */
  private static final double LOOK_STEP = 0.05;

  /** Sample cell size for box contact. */
  private static final double CELL = 0.125;
  private static final double TOUCH = 0.0001;

  private static final double[] NONE = new double[0];

  private JumperPods() {
  }

  /**
   * The pod silhouette at a fold progress: the outline turned and moved
   * with the pivot's travel.
   */
  static double[] outline(double out) {
    // At full fold-out (1) the pivot sits at (-3.261, 1.5071) and the outline turns by -3 degrees.
    double turn = Math.toRadians(-3 * out);
    double cos = Math.cos(turn);
    double sin = Math.sin(turn);
    double px = -1.211 - 2.05 * out;
    double py = 1.6071 - 0.10 * out;
    double[] at = new double[OUTLINE.length];
    for (int i = 0; i < OUTLINE.length; i += 2) {
      at[i] = px + OUTLINE[i] * cos - OUTLINE[i + 1] * sin;
      at[i + 1] = py + OUTLINE[i] * sin + OUTLINE[i + 1] * cos;
    }
    return at;
  }

  /**
   * The pod's bounding box at a fold progress, in the cockpit frame:
   * {@code [minX, maxX, minY, maxY, minZ, maxZ]}.
   */
  public static double[] extent(double out) {
    double[] outline = outline(out);
    // The z bounds do not depend on the fold: -0.15 to 4.7.
    double[] box = { Double.MAX_VALUE, -Double.MAX_VALUE,
        Double.MAX_VALUE, -Double.MAX_VALUE,
        5.0 + FRONT, 5.0 + BACK };
    for (int i = 0; i < outline.length; i += 2) {
      box[0] = Math.min(box[0], outline[i]);
      box[1] = Math.max(box[1], outline[i]);
      box[2] = Math.min(box[2], outline[i + 1]);
      box[3] = Math.max(box[3], outline[i + 1]);
    }
    return box;
  }

  /**
   * How far the pods have slid out at a drive progress: the fold progress the outline and the
   * collision use, so the drawn pod stands where the solid one does.
   */
  public static double slide(double drives) {
    return Math.max(0, Math.min(1, drives));
  }

  /** How far the drive unit has risen at a drive progress: it rises over the second half. */
  public static double rise(double drives) {
    return Math.max(0, Math.min(1, (drives - 0.5) * 2));
  }

  /** {@code true} once the pods are solid. */
  public static boolean solid(double out) {
    // Below 0.05, spans, met and meets report nothing and reach reports 0.
    return out >= SOLID_FROM;
  }

  /**
   * The pod's height span at a cockpit-frame point, as a flattened
   * {@code [low, high]} pair, or empty where there is none.
   */
  public static double[] spans(double localX, double localZ, double out) {
    if (!solid(out)) {
      return NONE;
    }
    double along = localZ - 5.0;
    if (along < FRONT || along > BACK) {
      return NONE;
    }
    double[] outline = outline(out);
    // Positive x folds onto the negative side, so both pods share one outline.
    return across(outline, localX < 0 ? localX : -localX);
  }

  /**
   * The lowest and highest crossing of the outline's edges with a vertical
   * line at {@code at}, or empty when no edge crosses it.
   */
  private static double[] across(double[] outline, double at) {
    double low = Double.POSITIVE_INFINITY;
    double high = Double.NEGATIVE_INFINITY;
    int corners = outline.length / 2;
    for (int i = 0; i < corners; i++) {
      int j = (i + 1) % corners;
      double ax = outline[2 * i];
      double ay = outline[2 * i + 1];
      double bx = outline[2 * j];
      double by = outline[2 * j + 1];
      // An edge lying wholly on one side is skipped. A product of zero keeps edges touching the
      // line; a shared corner counted twice leaves min and max unchanged.
      if ((ax - at) * (bx - at) > 0) {
        continue;
      }
      // Equal x can only pass when at equals ax, so this avoids dividing by zero.
      double y = ax == bx ? Math.min(ay, by) : ay + (by - ay) * (at - ax) / (bx - ax);
      // A vertical edge spans its whole height.
      double top = ax == bx ? Math.max(ay, by) : y;
      low = Math.min(low, y);
      high = Math.max(high, top);
    }
    // With no crossing, low stays +inf above high at -inf, giving NONE.
    return low <= high ? new double[] { low, high } : NONE;
  }

  /**
   * The distance along a ray to the pod, {@code -1} when clear, marched in
   * steps of {@link #LOOK_STEP}.
   */
  public static double met(double localX, double localY, double localZ,
                           double lookX, double lookY, double lookZ, double limit, double out) {
    if (!solid(out)) {
      return -1;
    }
    // Each step advances LOOK_STEP times the look vector's length. The first sample inside is
    // returned, so the hit can lie up to one step past the surface.
    for (double far = 0; far <= limit; far += LOOK_STEP) {
      double[] spans = spans(localX + lookX * far, localZ + lookZ * far, out);
      double height = localY + lookY * far;
      for (int i = 0; i + 1 < spans.length; i += 2) {
        if (height >= spans[i] && height <= spans[i + 1]) {
          return far;
        }
      }
    }
    return -1;
  }

  /**
   * {@code true} when a cockpit-frame point lies in or near the folded pod.
   */
  public static boolean folded(double localX, double localY, double localZ) {
    // This always tests the folded outline and checks no solidity, so it answers even while the
    // pods are not solid.
    double along = localZ - 5.0;
    if (along < FRONT || along > BACK) {
      return false;
    }
    double[] outline = outline(0);
    double mirrored = localX < 0 ? localX : -localX;
    // Test the line itself and one margin to either side.
    for (double inset : new double[] { 0, -NEAR, NEAR }) {
      double[] spans = across(outline, mirrored + inset);
      // The same margin widens the height span.
      if (spans.length == 2 && localY >= spans[0] - NEAR && localY <= spans[1] + NEAR) {
        return true;
      }
    }
    return false;
  }

  /**
   * The pod's farthest reach at a fold progress: the largest distance of an
   * outline corner at either end of the pod, or {@code 0} while not solid.
   */
  public static double reach(double out) {
    if (!solid(out)) {
      return 0;
    }
    double[] outline = outline(out);
    double far = 0;
    for (int i = 0; i < outline.length; i += 2) {
      for (double along : new double[] { FRONT, BACK }) {
        // This measures horizontal distance from the frame origin, from a corner's x and the pod's
        // end z; height is ignored.
        far = Math.max(far, Math.hypot(outline[i], 5.0 + along));
      }
    }
    return far;
  }

  /**
   * Whether the pods meet a world box: the box, widened by half a cell, is
   * mapped into the frame and sampled cell by cell against the pod spans.
   */
  public static boolean meets(JumperFrame frame, double out, double minX, double minY, double minZ,
      double maxX, double maxY, double maxZ) {
    if (!solid(out)) {
      return false;
    }
    double base = frame.worldY(0);
    // Widening by half a cell lets the cell-centre samples reach the box edges.
    double lowX = minX - CELL / 2;
    double highX = maxX + CELL / 2;
    double lowZ = minZ - CELL / 2;
    double highZ = maxZ + CELL / 2;
    double leftX = Double.POSITIVE_INFINITY;
    double rightX = Double.NEGATIVE_INFINITY;
    double nearZ = Double.POSITIVE_INFINITY;
    double farZ = Double.NEGATIVE_INFINITY;
    // The frame-aligned box around the four mapped corners can be larger than the turned box, so
    // samples are checked again below.
    for (double wx : new double[] { lowX, highX }) {
      for (double wz : new double[] { lowZ, highZ }) {
        leftX = Math.min(leftX, frame.localX(wx, wz));
        rightX = Math.max(rightX, frame.localX(wx, wz));
        nearZ = Math.min(nearZ, frame.localZ(wx, wz));
        farZ = Math.max(farZ, frame.localZ(wx, wz));
      }
    }
    double front = 5.0 + FRONT;
    double back = 5.0 + BACK;
    // Reject early when the box misses the pod's z range.
    if (farZ < front || nearZ > back) {
      return false;
    }
    double[] outline = outline(out);
    double near = Double.POSITIVE_INFINITY;
    double far = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < outline.length; i += 2) {
      // Near and far bound the pod's distance from the centreline; samples closer in than near are
      // skipped.
      near = Math.min(near, -outline[i]);
      far = Math.max(far, -outline[i]);
    }
    for (double z = Math.max(nearZ, front) + CELL / 2; z < Math.min(farZ, back); z += CELL) {
      // The x range runs from -far to far, covering both mirrored pods.
      for (double x = Math.max(leftX, -far) + CELL / 2; x < Math.min(rightX, far); x += CELL) {
        if (Math.abs(x) < near) {
          continue;
        }
        double wx = frame.worldX(x, z);
        double wz = frame.worldZ(x, z);
        // This drops samples inside the loose frame box but outside the widened world box.
        if (wx < lowX || wx > highX || wz < lowZ || wz > highZ) {
          continue;
        }
        // Both sides mirror the same outline.
        double[] spans = across(outline, -Math.abs(x));
        // TOUCH makes plain face contact not count; the overlap must exceed 0.0001 at both ends.
        if (spans.length > 0
            && base + spans[0] < maxY - TOUCH
            && base + spans[1] > minY + TOUCH) {
          return true;
        }
      }
    }
    return false;
  }

}
