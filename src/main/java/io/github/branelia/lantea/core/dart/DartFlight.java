package io.github.branelia.lantea.core.dart;

import io.github.branelia.lantea.core.jumper.JumperInput;

import java.util.function.BooleanSupplier;

/**
 * Per-tick flight model of a dart: on the wings while the nozzle is level,
 * hovering while it is swung vertical. Each tick the caller hands in the
 * pilot's input and the seat's yaw, and reads back velocity, pitch, bank and
 * turn.
 */
public final class DartFlight {

    /**
     * Whether the stricter flight model applies, read through a supplier so it
     * can change at run time. On by default.
     */
    public static volatile BooleanSupplier
            realisticFlight = () -> true;

    public static final double GRAVITY = 0.024525;
    public static final double TOP_SPEED = 3.5;
    static final double DRIVE = 0.035;
    static final double AIR = 0.012;
    static final double COAST = 0.006;
    static final double BRAKE = 0.05;
    static final double BELLY = 0.08;
    public static final double STALL_SPEED = 0.6;
    static final double LOST_SPEED = 0.3;
    static final double CATCH = 0.12;
    static final double FALL_AIR = 0.012;
    public static final double TURN = 3.5;
    static final double AIM_GAIN = 0.15;
    static final double TURN_EASE = 0.12;
    public static final double AIM_PITCH_MAX = 75;
    static final double PITCH_EASE = 0.07;
    public static final double ROLL_MAX = 80;
    static final double AUTO_BANK_MAX = 60;
    static final double AUTO_BANK_PER = 15;
    static final double ROLL_EASE = 0.12;
    static final double GROUND_TURN = 1.5;
    static final double NOZZLE_SWING = 9;
    public static final double HOVER_CLIMB = 0.3;
    public static final double HOVER_SPEED = 0.3;
    public static final double HOVER_PITCH = 45;
    static final double THRUSTERS = 4;
    static final double HOLD = 0.2;
    static final double HOVER_PUSH = 0.04905;
    private static final double NEAR = 0.001;
    static final double HELD_KEEP = 0.6;
    static final double WING_GRIP_SLOW = 0.03;
    static final double WING_GRIP_FAST = 0.15;
    static final double WING_GRIP_FROM = 1.5;

    /** How fast the velocity follows the nose, rising with speed. */
    static double wingGrip(double speed) {
        // Grip is 0.03 at or below LOST_SPEED and 0.15 from 1.5 up. At 0.9, smooth gives 0.5, so
        // grip is 0.09.
        return WING_GRIP_SLOW + (WING_GRIP_FAST - WING_GRIP_SLOW)
                * smooth((speed - LOST_SPEED) / (WING_GRIP_FROM - LOST_SPEED));
    }

    private double vx;
    private double vy;
    private double vz;
    private double along;
    private double sink;
    private boolean onWings;
    private double pitch;
    private double bank;
    private double turn;
    // Share of the hull's weight currently held up (1 = fully supported).
    private double support = 1.0;
    // Set while a hit knocks the hull: it dives, rolls and turns to one side.
    private boolean struck;
    private double struckSide;
    // The hit's share straight ahead (+) or dead astern (-).
    private double struckAlong;
    private boolean grounded;
    private boolean driving;
    private boolean vertical;
    private double nozzle;
    private boolean realistic;

    /** How far a hit dives, rolls and turns the hull. */
    static final double STRUCK_DIVE = 25;
    static final double STRUCK_BANK = 35;
    static final double STRUCK_TURN = 1.5;
    /** Share of the pitch easing a hit from dead astern keeps. */
    static final double STRUCK_TAIL_EASE = 0.4;

    /** @param on whether the velocity follows the nose only as fast as the wings grip. */
    public void realistic(boolean on) {
        realistic = on;
    }

    public double dx() { return vx; }

    public double dy() { return vy; }

    public double dz() { return vz; }

    public double speed() { return Math.sqrt(vx * vx + vy * vy + vz * vz); }

    public double pitch() { return pitch; }

    public double turn() { return turn; }

    public double bank() { return bank; }

    public boolean grounded() { return grounded; }

    public boolean driving() { return driving; }

    public boolean vertical() { return vertical; }

    /** The nozzle's swing in degrees: 0 level, 90 vertical. */
    public double nozzle() { return nozzle; }

    /** Airborne on the wings with less than half the weight supported. */
    public boolean stalling() {
        return !grounded && !vertical && support < 0.5;
    }

    /** Grounded, not driven, and neither moving nor turning. */
    public boolean still() {
        // Exact zeros are reachable because ease and the settle steps snap small values to zero.
        return grounded && !driving && turn == 0 && vx == 0 && vy == 0 && vz == 0;
    }

    /**
     * Starts the model from a given velocity. Airborne, the pitch follows the
     * velocity's climb angle, clamped like in flight; on the ground it is level.
     */
    public void seed(double dx, double dy, double dz, boolean onGround) {
        vx = dx;
        vy = dy;
        vz = dz;
        grounded = onGround;
        double way = speed();
        // Airborne pitch is taken from the climb angle only when the dart is moving. A grounded or
        // still dart starts level.
        pitch = way > NEAR && !onGround
                ? clamp(Math.toDegrees(Math.atan2(vy, Math.hypot(vx, vz))), AIM_PITCH_MAX)
                : 0;
        onWings = false; // the first flown tick re-reads the way onto the wings
        turn = 0;
    }

    /** Rotates the horizontal velocity by the given degrees. */
    public void turnWay(double degrees) {
        double t = Math.toRadians(degrees);
        double cos = Math.cos(t);
        double sin = Math.sin(t);
        double x = vx;
        double z = vz;
        vx = x * cos - z * sin;
        vz = z * cos + x * sin;
    }

    /**
     * A held dart: the velocity bleeds away, the pitch eases level, and only
     * the pilot's roll input banks the hull.
     */
    public void held(JumperInput input, boolean piloted, boolean vertical,
                     boolean onGround, double bankCap) {
        // An unpiloted held dart keeps its vertical flag and nozzle angle as they were.
        if (piloted) {
            this.vertical = vertical;
            nozzle = toward(nozzle, vertical ? 90 : 0, NOZZLE_SWING);
        }
        double cap = Math.max(0, Math.min(ROLL_MAX, bankCap));
        // Velocity keeps 0.6 each tick. After ten ticks about 0.6 % is left, and below NEAR it
        // snaps to zero.
        vx *= HELD_KEEP;
        vy *= HELD_KEEP;
        vz *= HELD_KEEP;
        if (Math.sqrt(vx * vx + vy * vy + vz * vz) < NEAR) {
            vx = 0;
            vy = 0;
            vz = 0;
        }
        // Clearing the wing state makes the next wing tick rebuild along and sink from the
        // velocity.
        along = 0;
        sink = 0;
        turn = 0;
        onWings = false;
        support = 1;
        driving = false;
        grounded = onGround;
        pitch = ease(pitch, 0, PITCH_EASE);
        bank = ease(bank, clamp(piloted ? input.turn() * ROLL_MAX : 0, cap), ROLL_EASE);
    }

    /** Unvectored; see {@link #steer(JumperInput, boolean, boolean, float, double)}. */
    public void steer(JumperInput input, boolean piloted, float yaw, double bankCap) {
        steer(input, piloted, false, yaw, bankCap);
    }

    /**
     * Flies one tick: hovering when piloted with vertical thrust, otherwise on
     * the wings.
     *
     * @param yaw      the seat's yaw, degrees
     * @param bankCap  the most the hull may bank, degrees from level
     */
    public void steer(JumperInput input, boolean piloted, boolean vertical,
                      float yaw, double bankCap) {
        // An unpiloted dart is never vertical, so hover() only ever runs with a pilot.
        this.vertical = piloted && vertical;
        nozzle = toward(nozzle, this.vertical ? 90 : 0, NOZZLE_SWING);
        double cap = Math.max(0, Math.min(ROLL_MAX, bankCap));
        boolean aiming = piloted && input.aiming();
        if (this.vertical) {
            onWings = false; // the wings re-read the way when they take over
            hover(input, aiming, yaw, cap);
        } else {
            if (!onWings) {
                fromWay(yaw);
                onWings = true;
            }
            wings(input, piloted, aiming, yaw, cap);
        }
    }

    /**
     * Sets or clears the hit state; side and along are clamped to [-1, 1] and
     * zeroed when not struck.
     */
    public void struck(boolean struck, double side, double along) {
        this.struck = struck;
        this.struckSide = struck ? Math.max(-1, Math.min(1, side)) : 0;
        this.struckAlong = struck ? Math.max(-1, Math.min(1, along)) : 0;
    }

    private void wings(JumperInput input, boolean piloted, boolean aiming,
                       float yaw, double cap) {
        double way = wayPitch();
        // Unpiloted the nose follows the way; piloted it follows the aim, or
        // holds its pitch when not aiming.
        double asked = !piloted
                ? way
                : aiming
                        ? clamp(-input.aimPitch(), AIM_PITCH_MAX)
                        : pitch;
        // The less the hull is supported, the more the nose follows the way.
        double wanted = asked + (way - asked) * (1 - support);
        double pitchEase = PITCH_EASE;
        if (struck) {
            // A hit from ahead dives the nose; one from astern slows the easing.
            wanted = way - STRUCK_DIVE * Math.max(0, struckAlong);
            // Dead astern (struckAlong -1) scales the easing to 0.07 × 0.4 = 0.028. Hits from
            // ahead leave the easing unchanged.
            pitchEase *= 1 - (1 - STRUCK_TAIL_EASE) * Math.max(0, -struckAlong);
        }
        if (grounded) {
            wanted = Math.max(0, wanted);
        }
        pitch = ease(pitch, clamp(wanted, AIM_PITCH_MAX), pitchEase);
        if (grounded) {
            pitch = Math.max(0, pitch);
        }
        // Heading follows the aim, clamped and damped; a struck dart in the air
        // turns toward the hit's side instead.
        double toward = aiming
                ? clamp(wrap(input.aimYaw() - yaw) * AIM_GAIN,
                        grounded ? GROUND_TURN : TURN)
                : 0;
        if (struck && !grounded) {
            toward = struckSide * STRUCK_TURN;
        }
        turn = ease(turn, toward, TURN_EASE);
        driving = piloted && input.forward() > 0;
        // Only the level part of the nozzle's thrust drives forward.
        double drive = Math.cos(Math.toRadians(nozzle));
        if (driving) {
            // From rest at a level nozzle, the first tick adds 3.5 × 0.035 = 0.1225. A fully
            // vertical nozzle adds almost nothing.
            along += (TOP_SPEED - along) * DRIVE * drive;
        } else {
            // Braking or coasting; on the ground the belly drags at least as much.
            double slows = piloted && input.forward() < 0 ? BRAKE : COAST;
            along -= along * (grounded ? Math.max(BELLY, slows) : slows);
        }
        // Climbing costs speed, diving gains it (unpiloted only the climb costs).
        double up = Math.sin(Math.toRadians(pitch));
        if (!grounded && (piloted || up > 0)) {
            // An unpiloted dart loses speed on a climb but gains none in a dive.
            along -= GRAVITY * up;
        }
        along = Math.max(0, Math.min(TOP_SPEED, along));
        if (!driving && along < NEAR) {
            along = 0;
        }
        // The wings lift from the lost speed up to the stall speed; a swung
        // nozzle adds its vertical share while driving. A hit removes all of it.
        support = struck
                ? 0
                : Math.max(smooth((along - LOST_SPEED) / (STALL_SPEED - LOST_SPEED)),
                           driving ? Math.sin(Math.toRadians(nozzle)) : 0);
        // Unsupported weight adds to the sink, which is damped harder the more
        // the wings hold.
        sink -= GRAVITY * (1 - support);
        sink -= sink * (FALL_AIR + CATCH * support);
        // Sink is only positive after knockUp, and the ground cancels it.
        if (grounded && sink > 0) {
            sink = 0;
        }
        double[] nose = direction(yaw + turn, pitch);
        double wantX = nose[0] * along;
        double wantY = nose[1] * along + sink;
        double wantZ = nose[2] * along;
        // On the ground the velocity always snaps to the wanted one.
        if (realistic && !grounded) {
            // The velocity follows the nose only as fast as the wings grip.
            double grip = wingGrip(speed());
            vx += (wantX - vx) * grip;
            vy += (wantY - vy) * grip;
            vz += (wantZ - vz) * grip;
        } else {
            vx = wantX;
            vy = wantY;
            vz = wantZ;
        }
        if (grounded && !driving && turn == 0 && along == 0) {
            sink = 0;
            vx = 0;
            vy = 0;
            vz = 0;
        }
        // The pilot's roll input wins; otherwise level on the ground, rolled to
        // the hit's side when struck, or banked into the turn.
        double rolled;
        if (piloted && input.turn() != 0) {
            rolled = input.turn() * ROLL_MAX;
        } else if (grounded) {
            rolled = 0;
        } else if (struck) {
            rolled = struckSide * STRUCK_BANK;
        } else {
            // Example: along 2 with turn 1 banks 30°, up to AUTO_BANK_MAX.
            rolled = clamp(AUTO_BANK_PER * along * turn, AUTO_BANK_MAX);
        }
        // cap lies in [0, ROLL_MAX] whatever bankCap was passed.
        bank = ease(bank, clamp(rolled, cap), ROLL_EASE);
    }

    private void hover(JumperInput input, boolean aiming, float yaw, double cap) {
        // Turn authority grows with the thrusters' vertical share.
        double thrusters = THRUSTERS * Math.sin(Math.toRadians(nozzle));
        // Even with a level nozzle the hull keeps the ground turn rate.
        double reach = Math.max(thrusters, GROUND_TURN);
        double toward = aiming
                ? clamp(wrap(input.aimYaw() - yaw) * AIM_GAIN, reach)
                : 0;
        turn = ease(turn, toward, TURN_EASE);
        double asked = clamp(aiming ? -input.aimPitch() : pitch, HOVER_PITCH);
        if (grounded) {
            asked = Math.max(0, asked);
        }
        pitch = ease(pitch, asked, PITCH_EASE);
        // Thrust rises smoothly as the nozzle swings from 30 to 75 degrees; on
        // the ground it only pushes while lift is held.
        double swung = smooth((nozzle - THRUSTERS * 7.5) / (THRUSTERS * 11.25));
        double push = grounded
                ? (input.lift() > 0 ? swung : 0)
                : swung;
        // Horizontal speed also holds the hull up, as on the wings.
        support = Math.max(push, smooth((Math.hypot(vx, vz) - LOST_SPEED)
                / (STALL_SPEED - LOST_SPEED)));
        vx -= vx * FALL_AIR;
        vy -= vy * FALL_AIR;
        vz -= vz * FALL_AIR;
        // Full push removes gravity entirely.
        vy -= GRAVITY * (1 - support);
        driving = push > 0;
        if (driving) {
            double h = Math.toRadians(yaw + turn);
            double ahead = grounded ? 0 : input.forward() * HOVER_SPEED;
            double ax = -Math.sin(h) * ahead - vx;
            double az = Math.cos(h) * ahead - vz;
            double ay = input.lift() * HOVER_SPEED - vy;
            // Ease toward the wanted velocity, capped by the available push.
            double[] change = {HOLD * ax, HOLD * ay, HOLD * az};
            double size = length(change);
            double most = HOVER_PUSH * push;
            if (size > most) {
                change = scale(change, most / size);
            }
            vx += change[0];
            vy += change[1];
            vz += change[2];
        }
        if (grounded) {
            // Ground friction on the slide.
            vx -= vx * BELLY;
            vz -= vz * BELLY;
            // Undriven on the ground the dart cannot climb, and settles to rest.
            if (!driving) {
                vy = Math.min(0, vy);
                if (turn == 0 && Math.hypot(vx, vz) < NEAR) {
                    vx = 0;
                    vy = 0;
                    vz = 0;
                }
            }
        }
        // hover() only runs piloted, so the input here is always the pilot's.
        bank = ease(bank, clamp(input.turn() * ROLL_MAX, cap), ROLL_EASE);
    }

    /** A carried dart: takes the given velocity and hovers level, airborne. */
    public void carried(double dx, double dy, double dz) {
        // Velocity is taken as given. Only the angles ease, and the nozzle swings toward vertical.
        vertical = true;
        nozzle = toward(nozzle, 90, NOZZLE_SWING);
        onWings = false;
        vx = dx;
        vy = dy;
        vz = dz;
        pitch = ease(pitch, 0, PITCH_EASE);
        bank = ease(bank, 0, ROLL_EASE);
        turn = 0;
        support = 1;
        driving = true;
        grounded = false;
    }

    /**
     * Splits the current velocity into speed along the nose (clamped to top
     * speed) and a downward sink.
     */
    private void fromWay(float yaw) {
        double[] nose = direction(yaw, pitch);
        along = Math.max(0, Math.min(TOP_SPEED,
                vx * nose[0] + vy * nose[1] + vz * nose[2]));
        // Sink is the vertical part of the way not explained by the nose. Any upward remainder is
        // dropped.
        sink = Math.min(0, vy - along * nose[1]);
    }

    /** The current way's pitch, clamped like every other aimed one. */
    private double wayPitch() {
        double way = speed();
        // Below 0.02 the climb angle is unreliable, so it is not used.
        if (way < 0.02) {
            // Nearly still: a falling dart reads as nose down, otherwise the
            // pitch is kept.
            return vy < 0 ? -AIM_PITCH_MAX : pitch;
        }
        return clamp(Math.toDegrees(Math.atan2(vy, Math.hypot(vx, vz))), AIM_PITCH_MAX);
    }

    /**
     * Stops against a block: a stopped climb grounds a dart that was not
     * rising, and the horizontal way keeps the given share.
     */
    public void met(boolean climbStopped, double alongShare) {
        if (climbStopped) {
            // A stopped climb grounds the dart only if it was not rising.
            grounded = vy <= 0;
            vy = 0;
            sink = 0;
        } else {
            grounded = false;
        }
        double share = Math.max(0, Math.min(1, alongShare));
        vx *= share;
        vz *= share;
        along *= share;
    }

    /**
     * Keeps the given share of the way and adds to the turn. A negative share
     * stops the dart and returns that share of its former speed along.
     */
    public double knock(double share, double turn) {
        double before = along;
        double kept = Math.max(0, Math.min(1, share));
        along *= kept;
        vx *= kept;
        vz *= kept;
        // A knock may push the turn to 9.5, well past the TURN rate the pilot can reach.
        this.turn = clamp(this.turn + turn, 9.5);
        // A negative share keeps nothing and returns that share of the former speed along. Any
        // other share returns 0.
        return share < 0 ? -share * before : 0;
    }

    /**
     * Throws the hull upward: keeps a share of the way, adds pitch, and sets
     * the climb, leaving the ground.
     */
    public void knockUp(double climb, double pitch, double keep) {
        double kept = Math.max(0, Math.min(1, keep));
        along *= kept;
        vx *= kept;
        vz *= kept;
        this.pitch = clamp(this.pitch + pitch, AIM_PITCH_MAX);
        // Sink is chosen so that along × sin(pitch) + sink equals climb, matching vy on the next
        // wing tick.
        sink = climb - along * Math.sin(Math.toRadians(this.pitch));
        vy = climb;
        grounded = false;
    }

    /** Stops the horizontal way and returns the given share of the speed along. */
    public double bounce(double share) {
        double back = along * Math.max(0, Math.min(1, share));
        along = 0;
        vx = 0;
        vz = 0;
        return back;
    }

    /** Cancels the current turn. */
    public void stopTurn() {
        turn = 0;
    }

    /** Marks the dart airborne, whatever the ground check claimed. */
    public void lifted() {
        grounded = false;
    }

    /** Unit heading from yaw (Minecraft convention, degrees) and pitch (up positive). */
    static double[] direction(double yaw, double pitch) {
        double y = Math.toRadians(yaw);
        // Yaw 0 with pitch 0 points along +z as (0, 0, 1).
        double p = Math.toRadians(pitch);
        return new double[] {
                -Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p)
        };
    }

    private static double[] scale(double[] a, double s) {
        return new double[] { a[0] * s, a[1] * s, a[2] * s };
    }

    private static double length(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }

    private static double smooth(double x) {
        double k = Math.max(0, Math.min(1, x));
        return k * k * (3 - 2 * k);
    }

    private static double clamp(double value, double most) {
        return Math.max(-most, Math.min(most, value));
    }

    private static double toward(double now, double wanted, double most) {
        // Moves at most `most` per call, so the nozzle takes ten ticks to swing from 0 to 90 at 9°
        // per tick.
        return now + clamp(wanted - now, most);
    }

    private static double ease(double now, double wanted, double share) {
        double next = now + (wanted - now) * share;
        // Snapping within NEAR lets the exact-zero tests in still() and the settle steps come
        // true.
        return Math.abs(wanted - next) < NEAR ? wanted : next;
    }

    private static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so the result lands in [-180, 180). For
        // example, 350 becomes -10 and -190 becomes 170.
        double d = degrees % 360;
        if (d >= 180) {
            d -= 360;
        } else if (d < -180) {
            d += 360;
        }
        return d;
    }
}
