package io.github.branelia.lantea.core.jumper;

/**
 * The drone magazine the jumper carries and the mouth the drones launch
 * from, in the cockpit frame. The mouth rides on the pod and moves with its
 * fold-out. Pure; the pods answer the rest.
 */
public final class JumperDrones {

  /** Carried rounds. */
  public static final int MOST = 12;

  /** Spacing between launches. */
  public static final int LAUNCH_EVERY = 4;

  // The mouth's offset from the pod pivot, in the pod's turned frame.
  static final double MOUTH_X = -0.43;
  static final double MOUTH_Y = 0.10;

  /** The mouth's depth along the hull. */
  static final double MOUTH_Z = -4.6;

  private int held = MOST;
  private boolean right;

  public int held() {
    return held;
  }

  /** Sets the held count from a synced value, clamped to what fits. */
  public void set(int held) {
    // A synced value out of range is pulled back in: 15 becomes 12 and -3 becomes 0.
    this.held = Math.max(0, Math.min(MOST, held));
  }

  /** Takes one round to fly. {@code false} when nothing is held. */
  public boolean take() {
    if (held <= 0) {
      return false;
    }
    held--;
    return true;
  }

  /**
   * Whether a seated drone lies in the cockpit at a cockpit-frame point, on
   * the deck or inside a folded pod.
   */
  public static boolean laidInAt(double localX, double localY, double localZ) {
    return localY <= 0.30 || JumperPods.folded(localX, localY, localZ);
  }

  /** Restores drones to the hold; returns how many fit. */
  public int add(int drones) {
    // A negative request or a full hold adds nothing: held 10, add 5 fits 2 and returns 2.
    int fit = Math.max(0, Math.min(drones, MOST - held));
    held += fit;
    return fit;
  }

  /**
   * Which side fires next, alternating {@code -1} left / {@code +1} right.
   */
  public int nextSide() {
    // The flag starts false, so the first launch fires right (+1), then left, then right again.
    right = !right;
    return right ? 1 : -1;
  }

  /**
   * The mouth's position in the cockpit frame, moving with the pod.
   *
   * @param side  {@code -1} left, {@code +1} right
   * @param reach pod fold-out progress
   */
  public static double[] mouth(int side, double reach) {
    double arm = Math.toRadians(-3.0 * reach);
    // This pivot travel and -3 degree turn match JumperPods.outline, so the mouth stays on the
    // pod; change both together.
    double px = -1.211 - 2.05 * reach;
    double py = 1.6071 - 0.10 * reach;
    double dx = px + MOUTH_X * Math.cos(arm) - MOUTH_Y * Math.sin(arm);
    double dy = py + MOUTH_X * Math.sin(arm) + MOUTH_Y * Math.cos(arm);
    // Left keeps dx and right mirrors it across the centreline. The depth is fixed at 5.0 - 4.6 =
    // 0.4 whatever the fold.
    return new double[] { side < 0 ? dx : -dx, dy, 5.0 + MOUTH_Z };
  }

}
