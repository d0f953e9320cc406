package io.github.branelia.lantea.core.jumper;

/**
 * Piloting: eases the speed, climb, pitch, turn and bank one sample at a
 * time toward what the rider's input asks for. Pure: no Minecraft types.
 */
public final class JumperFlight {

  /** Top speed while the drive is not out. */
  public static final double FOLDED_SPEED = 0.25;

  public static final double OUT_SPEED = 0.75;
  /** Top speeds per gear with the drive out. */
  public static final double[] GEARS = { 0.75, 1.25, 2.00 };
  /** Throttle notches: one per gear. */
  public static final int NOTCHES = GEARS.length;
  /** Share of the top speed when reversing. */
  public static final double BACK_SHARE = 0.40;
  public static final double CLIMB = 0.25;
  /** Largest seeded climb. */
  public static final double CLIMB_OUT = 1.00;
  /** Largest aimed turn rate. */
  public static final double TURN = 3.0;
  /** Maximum bank roll, degrees. */
  public static final double ROLL_MAX = 60.0;
  /** Automatic-bank cap, degrees. */
  public static final double AUTO_BANK_MAX = 45.0;
  static final double AUTO_BANK_PER = 20.0;
  static final double AIM_GAIN = 0.15;
  public static final double AIM_PITCH_MAX = 70.0;
  static final double PITCH_EASE = 0.06;

  /** Speed and climb ease this share of the way to target each sample. */
  static final double EASE = 0.08;
  static final double TURN_EASE = 0.15;
  static final double ROLL_EASE = 0.10;

  private static final double NEAR = 0.001;

  private double speed;
  private double lift;
  private double pitch;
  private double turn;
  private double bank;

  /** A throttle notch as saved: its gear's top speed in hundredths. */
  public static int savedSpeed(int notch) {
    return (int) Math.round(GEARS[Math.max(0, Math.min(NOTCHES - 1, notch))] * 100);
  }

  /** The notch whose gear's saved speed is nearest to a saved one. */
  public static int notchOfSaved(int saved) {
    int best = 0;
    for (int notch = 1; notch < NOTCHES; notch++) {
      if (Math.abs(savedSpeed(notch) - saved) < Math.abs(savedSpeed(best) - saved)) best = notch;
    }
    return best;
  }

  /** Speed along the pitched heading. */
  public double speed() {
    return speed;
  }

  /** Hull pitch, degrees. */
  public double pitch() {
    return pitch;
  }

  /** Speed along the horizontal heading. */
  public double ahead() {
    return speed * Math.cos(Math.toRadians(pitch));
  }

  /** Net climb rate: lift plus the climb along the pitched heading. */
  public double climb() {
    return lift + speed * Math.sin(Math.toRadians(pitch));
  }

  /** Turn rate. */
  public double turn() {
    return turn;
  }

  public double bank() {
    return bank;
  }

  /**
   * Overwrites speed, climb and turn, each clamped to its range, and levels
   * the pitch.
   */
  public void seed(double speed, double climb, double turn) {
    // Speed is capped by the top gear, 2.00, and climb by CLIMB_OUT rather than CLIMB.
    this.speed = clamp(speed, GEARS[GEARS.length - 1]);
    this.lift = clamp(climb, CLIMB_OUT);
    this.pitch = 0;
    this.turn = clamp(turn, TURN);
  }

  /** Eases every axis one sample toward the input, levelling the pitch. */
  public void steer(JumperInput input, boolean drivesOut) {
    steer(input, drivesOut, 0f, ROLL_MAX);
    // This runs after the inner steer, so the pitch also eases back toward level every sample.
    pitch = ease(pitch, 0, PITCH_EASE);
  }

  /**
   * Steers as {@link #steer(JumperInput, boolean)}, with the hull's {@code
   * yaw} for aimed turns and a cap on the bank.
   */
  public void steer(JumperInput input, boolean drivesOut, float yaw, double rollRange) {
    double drive = drivesOut ? GEARS[input.gear()] : FOLDED_SPEED;
    // Reversing takes 40% of the gear: top gear backward aims for -1 * 2.00 * 0.40 = -0.80.
    double forward = input.forward() * drive * (input.forward() < 0 ? BACK_SHARE : 1.0);
    speed = ease(speed, forward, EASE);
    double turnTarget = 0;
    if (input.aiming()) {
      // Aiming pitches the hull toward the look and turns it toward the look's yaw.
      pitch = ease(pitch, clamp(-input.aimPitch(), AIM_PITCH_MAX), PITCH_EASE);
      // The short-way turn scales to the rate. With aimYaw 170 and yaw -170, the 340 degrees wrap
      // to -20, times 0.15 gives -3, which is the cap.
      turnTarget = clamp(wrap(input.aimYaw() - yaw) * AIM_GAIN, TURN);
    }

    lift = ease(lift, input.lift() * CLIMB, EASE);
    // The aimed turn counts only while the look steers; otherwise the turn eases back to zero.
    turnTarget = input.steersByLook() ? turnTarget : 0;
    turn = ease(turn, turnTarget, TURN_EASE);

    // Held turn input banks fully at 60. Otherwise the bank follows speed times turn: 20 * 1.25 *
    // 1.5 = 37.5, under the 45 cap.
    double roll = input.turn() != 0
        ? input.turn() * ROLL_MAX
        : clamp(AUTO_BANK_PER * speed * turn, AUTO_BANK_MAX);
    // rollRange is forced into 0..ROLL_MAX, so a caller can only narrow the bank, never widen or
    // flip it.
    bank = ease(bank, clamp(roll, Math.max(0, Math.min(ROLL_MAX, rollRange))), ROLL_EASE);
  }

  /** Scales the speed by a share, settling a tiny speed to rest. */
  public void slow(double factor) {
    speed *= Math.max(0, Math.min(1.0, factor));
    // The tiny speed snaps to zero so that still() can report true.
    if (Math.abs(speed) < JumperFlight.NEAR) {
      speed = 0;
    }
  }

  /** Rebounds off a wall: the speed flips back at a share of itself. */
  public void bounce(double hardness) {
    speed = -speed * Math.max(0, Math.min(1.0, hardness));
    if (Math.abs(speed) < JumperFlight.NEAR) {
      speed = 0;
    }
  }

  /** A glancing hit: keeps a share of the speed and adds a turn, past the pilot's TURN rate. */
  public void knock(double share, double turn) {
    speed *= Math.max(0, Math.min(1, share));
    this.turn = clamp(this.turn + turn, 9.5);
  }

  /** Throws the hull upward: keeps a share of the speed, adds pitch, and sets the net climb. */
  public void knockUp(double climb, double pitch, double keep) {
    speed *= Math.max(0, Math.min(1, keep));
    this.pitch = clamp(this.pitch + pitch, AIM_PITCH_MAX);
    // The lift is chosen so that climb() answers the given climb.
    lift = climb - speed * Math.sin(Math.toRadians(this.pitch));
  }

  /** Stops the climb. */
  public void stopClimb() {
    lift = 0;
  }

  /** Stops the turn. */
  public void stopTurn() {
    turn = 0;
  }

  /** {@code true} once nothing moves. */
  public boolean still() {
    // Exact zeros can be reached because ease and slow snap near values to their target.
    return speed == 0 && lift == 0 && turn == 0;
  }

  private static double clamp(double value, double most) {
    return Math.max(-most, Math.min(most, value));
  }

  private static double ease(double now, double wanted, double step) {
    double next = now + (wanted - now) * step;
    // From 0 toward 1 at step 0.08 the next value is 0.08. Once within 0.001 of the target it
    // lands on it exactly.
    return Math.abs(wanted - next) < NEAR ? wanted : next;
  }

  /** Wraps to {@code [-180, 180)} — the signed turn along the short way. */
  private static double wrap(double degrees) {
    // Java's % keeps the sign of the dividend, so d lies in (-360, 360). 190 becomes -170, -190
    // becomes 170, and -180 stays.
    double d = degrees % 360.0;
    if (d >= 180) {
      d -= 360;
    } else if (d < -180) {
      d += 360;
    }
    return d;
  }

}
