package io.github.branelia.lantea.core.jumper;

import java.util.UUID;

/**
 * The jumper's remote: the key block in the cockpit frame, where a ping
 * places the jumper, and the arrow toward it. Pure.
 */
public final class JumperRemote {

  /** The key block, in the cockpit frame. */
  public static final double MIN_X = -1.7;
  public static final double MAX_X = -1.49;
  public static final double MIN_Y = 1.24;
  public static final double MAX_Y = 1.4;
  public static final double MIN_Z = -2.76;
  public static final double MAX_Z = -2.44;

  /** How far the remote reaches. */
  public static final double REACH = 128;

  /** Where a pinged jumper was found. */
  public enum Seen {
    HERE,
    LAST_SEEN,
    ELSEWHERE,
    GONE;

    private static final Seen[] ALL = values();

    /** Decodes a synced ordinal, treating anything unknown as gone. */
    public static Seen of(int ordinal) {
      // Negative or too-large ordinals both decode as GONE.
      return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : GONE;
    }

    /** {@code true} when there is a known place. */
    public boolean placed() {
      return this == HERE || this == LAST_SEEN;
    }
  }

  /**
   * The arrows, index {@code 0} up and advancing clockwise — one step is
   * 45 degrees.
   */
  public static final String[] ARROWS = { "↑", "↗", "→", "↘", "↓", "↙", "←", "↖" };

  /** Margin around the key block for ray hits. */
  private static final double GRACE = 0.03;

  private JumperRemote() {
  }

  /**
   * The distance along a ray to the key block, widened by {@link #GRACE},
   * or {@code -1} when it misses.
   */
  public static double meets(double ox, double oy, double oz, double dx, double dy, double dz, double reach) {
    // The direction is normalised so the distance is in world units whatever the length of d; a
    // zero direction misses.
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (length == 0) {
      return -1;
    }
    double[] at = { ox, oy, oz };
    double[] direction = { dx / length, dy / length, dz / length };
    double[] min = { MIN_X - GRACE, MIN_Y - GRACE, MIN_Z - GRACE };
    double[] max = { MAX_X + GRACE, MAX_Y + GRACE, MAX_Z + GRACE };
    double near = 0;
    double far = reach;
    for (int axis = 0; axis < 3; axis++) {
      // A ray parallel to a slab hits only if the origin already lies within that slab.
      if (Math.abs(direction[axis]) < 1.0e-12) {
        if (at[axis] < min[axis] || at[axis] > max[axis]) {
          return -1;
        }
        continue;
      }
      double a = (min[axis] - at[axis]) / direction[axis];
      double b = (max[axis] - at[axis]) / direction[axis];
      // Near is the latest entry and far the earliest exit. Near starting at 0 ignores the box
      // behind the origin, and far starting at reach caps the ray.
      near = Math.max(near, Math.min(a, b));
      far = Math.min(far, Math.max(a, b));
      if (near > far) {
        return -1;
      }
    }
    // An origin inside the box returns 0.
    return near;
  }

  /** {@code true} when the remote belongs to the jumper. */
  public static boolean belongs(UUID jumper, UUID remoteJumper) {
    return jumper.equals(remoteJumper);
  }

  /**
   * Which arrow points at an offset {@code dx, dz}, seen from a yaw: an
   * index into {@link #ARROWS}, {@code 0} straight ahead.
   */
  public static int arrow(float yaw, double dx, double dz) {
    // The heading is in yaw degrees: 0 toward +z, 90 toward -x.
    double towards = Math.toDegrees(Math.atan2(-dx, dz));
    double turn = towards - yaw;
    // This wraps to [-180, 180): 350 becomes -10.
    turn -= 360 * Math.floor((turn + 180) / 360);
    // Rounding picks the nearest 45-degree step: 100 gives 2.22, so 2 (→). floorMod turns -1 into
    // 7 (↖) and -4 into 4 (↓).
    return Math.floorMod((int) Math.round(turn / 45), ARROWS.length);
  }

}
