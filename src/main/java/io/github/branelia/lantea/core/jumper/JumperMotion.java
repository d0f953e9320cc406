package io.github.branelia.lantea.core.jumper;

/**
 * A two-state motion counted in ticks toward its target, read linearly or
 * eased with a smoothstep that interpolates by the partial tick.
 */
public final class JumperMotion {

  private final int ticks;

  private int at;
  private boolean target;

  public JumperMotion(int ticks) {
    // A positive count is needed because linear and progress divide by it.
    if (ticks <= 0) {
      throw new IllegalArgumentException("ticks must be positive");
    }
    this.ticks = ticks;
  }

  /** The state to approach. */
  public boolean target() {
    return target;
  }

  public void target(boolean target) {
    this.target = target;
  }

  /** Snaps both count and target to a state. */
  public void snap(boolean state) {
    target = state;
    at = state ? ticks : 0;
  }

  /** Advances one tick. */
  public void tick() {
    // The count stays within [0, ticks] however long it ticks toward a reached target.
    at = Math.max(0, Math.min(ticks, at + (target ? 1 : -1)));
  }

  /** {@code true} while a transit runs. */
  public boolean moving() {
    return at != (target ? ticks : 0);
  }

  /** The linear progress in {@code [0..1]}. */
  public float linear() {
    return (float) at / ticks;
  }

  /** Eased progress, interpolated by the partial tick. */
  public float progress(float partialTick) {
    float t = at;
    if (moving()) {
      // The partial tick moves only in the transit's direction, at most one tick; at rest it adds
      // nothing.
      t += (target ? 1 : -1) * Math.max(0f, Math.min(1f, partialTick));
    }
    t = Math.max(0f, Math.min(1f, t / ticks));
    // This is the smoothstep 3t² - 2t³: t 0.5 gives 0.5, t 0.25 gives 0.15625.
    return t * t * (3f - 2f * t);
  }

}
