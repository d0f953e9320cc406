package io.github.branelia.lantea.core.jumper;

/**
 * The rider intent the flight reacts to: the forward, turn and climb signs,
 * the aim and the gear. Each sign is clamped to {@code -1..1} and the gear to
 * the known gears at construction.
 */
public record JumperInput(int forward, int turn, int lift, boolean aiming,
                          float aimYaw, float aimPitch, int gear) {

  /** No intent at all. */
  public static final JumperInput NONE = new JumperInput(0, 0, 0);

  /** Clamps the signs and the gear to their allowed values. */
  public JumperInput {
    // Any magnitude collapses to its sign: forward 5 becomes 1. Gear 7 becomes 2 and -1 becomes 0,
    // so GEARS[gear()] never goes out of range.
    forward = Integer.signum(forward);
    turn = Integer.signum(turn);
    lift = Integer.signum(lift);
    gear = Math.max(0, Math.min(JumperFlight.GEARS.length - 1, gear));
  }

  /** An unaimed intent in the base gear. */
  public JumperInput(int forward, int turn, int lift) {
    this(forward, turn, lift, false, 0f, 0f, 0);
  }

  /** An aimed intent in the base gear. */
  public JumperInput(int forward, int turn, int lift, boolean aiming, float aimYaw, float aimPitch) {
    this(forward, turn, lift, aiming, aimYaw, aimPitch, 0);
  }

  /** {@code true} when any of forward, turn or climb is asked for. */
  public boolean any() {
    return forward != 0 || turn != 0 || lift != 0;
  }

  /** Whether the turn follows the look: only while aiming. */
  public boolean steersByLook() {
    return aiming;
  }

}
