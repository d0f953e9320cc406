package io.github.branelia.lantea.core.dart;

import io.github.branelia.lantea.core.jumper.JumperInput;

/**
 * Flies a single Dart on a raid from a gate, one tick at a time.
 *
 * <p>Legs, measured in the gate's frame (out = along the gate normal, across = a quarter
 * turn from it):
 *
 * <ol>
 *   <li><b>Out</b> flies along the gate normal and climbs until it is {@code OUT_TO} out.</li>
 *   <li><b>To camp</b> cruises to the camp; close to it the <b>sweep</b> flies passes over
 *       the camp, or at a hunted quarry, until it has flown enough of them.</li>
 *   <li><b>Home</b> flies back to the approach point in front of the gate; with the gate shut
 *       it circles that point.</li>
 *   <li><b>Final</b> flies in through the gate, either on the wings or hovering in.</li>
 *   <li><b>Away</b> climbs away from the gate and does not come back.</li>
 * </ol>
 *
 * <p>When it stops moving it backs off for {@code BACK_TICKS}, then rises until it is
 * {@code FREE_OVER} above the ground.
 */
public final class DartRaid {

    /** Which part of the run the Dart is flying. */
    public enum Leg { OUT, TO_CAMP, SWEEP, HOME, FINAL, AWAY }

    /** How far out along the normal before heading for the camp. */
    static final double OUT_TO = 24.0;
    static final double CRUISE_OVER = 18.0;
    static final double CLEAR_OVER = 10.0;
    static final double SWEEP_OVER = 12.0;
    /** Within this of the camp a pass counts as over it and the beam is on. */
    public static final double SWEEP_RADIUS = 28.0;
    /** A pass ends this far past the camp. */
    static final double TURN_BACK = 80;
    /** Offset of each pass's aim point from the camp centre. */
    static final double PASS_SHIFT = 9;
    /** The approach point sits this far out in front of the gate. */
    static final double APPROACH = 56.0;
    static final double LINED = 26;
    static final double TURN_IN_ROOM = 6;
    static final double TURN_IN_HEADING = 90;
    static final double HOME_REACH = 32.0;
    static final double ROUND_OUT = 50;
    static final double TURN_DAMP = 10;
    static final double CARROT = 18, CARROT_LEAST = 12, LEAD = 8, COMMIT_OUT = 28;
    static final double LINED_NEAR = 1.0, LINED_OFF = 0.5;
    static final double LINED_AHEAD = 10, LINED_HEADING = 5;
    /** Distance out from the gate to hold while hovering in. */
    static final double HOLD_OUT = 8.525;
    static final double HOLD_NEAR = 0.35;
    static final double HOLD_ALONG = 2.0, HOLD_LOST = 0.7;
    static final double CREEP_AIM = 12;
    /** Ticks pushing without moving before backing off, and how long to back off. */
    static final int BLOCKED_TICKS = 30, UNBLOCK_TICKS = 20;
    static final double CRUISE_SPEED = 2.0, SWEEP_SPEED = 1.2;
    static final double FINAL_SPEED = 1.0;
    static final double LOOK_AHEAD = 40.0;
    static final double FINAL_CLEAR_STOP = 16.0;
    static final double FINAL_CLEAR = 1.5;
    public static final double LAUNCH_SPEED = 1.0;
    static final double SINK_SLOPE = 0.35, SINK_LEVEL = 0.3;
    static final double SINK_ROOM = 2.0;
    /** Slower than this and not hovering counts as stuck. */
    static final double STUCK_SPEED = 0.25;
    static final int STUCK_TICKS = 8, BACK_TICKS = 10;
    static final double FREE_OVER = 5.0;
    static final double AWAY_CLIMB = 20, AWAY_OVER = 60;
    static final double STEEP_FROM = 8.0;
    static final double LOITER_RADIUS = 30.0;
    static final double LOITER_OVER = 14.0;
    static final double LOITER_LEAD = 50.0;
    static final double LOITER_JOIN = 12.0;
    /** Longest it tries to free itself before giving up the untangle. */
    static final int FREE_TICKS = 240;
    static final double SWEEP_FROM = 20.0;
    static final double GATHER_TICKS = 20, PASS_TICKS = 200;
    static final double CLIMB_MOST = 45.0;
    static final double HUNT_BEAM = 7, QUARRY_OVER = 2.0;
    static final double BEHIND = 60, TURN_ROOM = 70, QUARRY_MOVED = 6.0;
    /** Passes flown over the camp before heading home. */
    public static final int PASSES = 6;
    /** Extra passes when {@link #takeOne} is wanted. */
    public static final int MORE_PASSES = 6;
    private int passes;
    private int sweepTicks;
    private int passedAt;
    private int timedPasses;
    private boolean overCamp;
    private boolean beam;
    /** Flying in hover mode rather than on the wings. */
    private boolean vertical;
    /** The final has decided between flying in and hovering in. */
    private boolean committed;
    /** Holding station in front of the gate while hovering in. */
    private boolean held;
    private int blocked;
    private int unblocking;
    private boolean pushing;
    /** Yaw of the last tick, for the turn rate. */
    private float lastYaw = Float.NaN;
    private double turning;
    private double lastOut;
    private int stuck;
    /** Stuck this long without rising: wedged. */
    static final int WEDGED_TICKS = 40;
    private int freeing, sinceRise;
    private double freedFrom;
    /** Whether the gate is open; taken as open until told otherwise. */
    private boolean gateOpen = true;
    /** A quarry has been marked to fly at. */
    private boolean hunting;
    /** Where the quarry was last marked. */
    private double quarryX, quarryZ;
    /** The quarry is new or has moved, so the pass at it is judged afresh. */
    private boolean freshQuarry;
    /** Flying on past the quarry to get room to turn back at it. */
    private boolean extending;
    private double closest = Double.MAX_VALUE;
    /** Passes at the quarry that did not come near it. */
    private int misses;
    /** Fly {@link #MORE_PASSES} more passes. */
    private boolean takeOne;

    /** Picks up a raid at the given leg and pass count; a final resumes as home. */
    public void resume(Leg leg, int passes) {
        // A final resumes as home because the final's own state (committed, held, blocked,
        // unblocking, pushing) is only reset when home switches into FINAL.
        this.leg = leg == Leg.FINAL ? Leg.HOME : leg;
        // A negative pass count is taken as zero.
        this.passes = Math.max(0, passes);
    }

    public void takeOne(boolean wanted) {
        takeOne = wanted;
    }

    private int passesNow() {
        // 6 passes, or 12 when takeOne is wanted.
        return PASSES + (takeOne ? MORE_PASSES : 0);
    }

    private Leg leg = Leg.OUT;
    private final double gateX, gateY, gateZ;
    private final int normalX, normalZ;
    private final double campX, campY, campZ;

    /** Order among the Darts raiding the same gate, to set their passes a different way off the centre. */
    private final int order;

    public DartRaid(double gateX, double gateY, double gateZ, int normalX, int normalZ,
                    double campX, double campY, double campZ, int order) {
        this.gateX = gateX;
        this.gateY = gateY;
        this.gateZ = gateZ;
        this.normalX = normalX;
        this.normalZ = normalZ;
        this.campX = campX;
        this.campY = campY;
        this.campZ = campZ;
        this.order = order;
    }

    public Leg leg() {
        return leg;
    }

    public void gateOpen(boolean open) {
        gateOpen = open;
    }

    /**
     * Mark an enemy worth heading for.
     * One more than {@link #QUARRY_MOVED} from the last counts as a fresh quarry.
     */
    public void hunt(double x, double z) {
        // Moving more than QUARRY_MOVED (6), or the first mark after not hunting, restarts the
        // judging of the pass at the quarry.
        if (!hunting || Math.hypot(x - quarryX, z - quarryZ) > QUARRY_MOVED) freshQuarry = true;
        hunting = true;
        quarryX = x;
        quarryZ = z;
    }

    public void huntNone() {
        hunting = false;
        extending = false;
    }

    public boolean hunting() {
        return hunting;
    }

    /** Freeing itself and not having risen for more than {@link #WEDGED_TICKS}. */
    public boolean wedged() {
        return freeing > 0 && sinceRise > WEDGED_TICKS;
    }

    public boolean freeing() {
        return freeing > 0;
    }

    public boolean vertical() {
        return vertical;
    }

    public boolean beam() {
        return beam;
    }

    public int passes() {
        return passes;
    }

    /** Flying home or in through the gate. */
    public boolean homeward() {
        return leg == Leg.HOME || leg == Leg.FINAL;
    }

    /** The Dart's order among the Darts raiding the gate. */
    public int order() {
        return order;
    }

    public void flyAway() {
        leg = Leg.AWAY;
        beam = false;
        hunting = false;
    }

    public boolean away() {
        return leg == Leg.AWAY;
    }

    public void goHome() {
        if (!homeward() && leg != Leg.AWAY) {
            leg = Leg.HOME;
            beam = false;
        }
    }

    /** Estimated ticks from launch to reaching the camp this far away. */
    public static double ticksToCamp(double toCamp) {
        // Example for 100 away: 24 out at 1.0, then 100 - 24 - 48 = 28 at 2.0, plus 20, gives 24 +
        // 14 + 20 = 58 ticks. The 48 is the distance at which cruising turns into the sweep.
        double cruise = Math.min(toCamp, OUT_TO);
        double sweep = Math.max(0, toCamp - cruise - 48.0);
        return cruise / LAUNCH_SPEED + sweep / CRUISE_SPEED + SWEEP_FROM;
    }

    public double ticksLeftToCamp(double toCamp) {
        return switch (leg) {
            case OUT -> ticksToCamp(toCamp);
            // Ticks left until it is within 48 of the camp at cruise speed.
            case TO_CAMP -> Math.max(0, toCamp - 48.0) / CRUISE_SPEED;
            default -> 0;
        };
    }

    /** Estimated ticks until it turns for home, using the measured pass time once there is one. */
    public double ticksToHomeward(double x, double z) {
        double toCamp = Math.hypot(campX - x, campZ - z);
        // Average ticks per pass since the sweep began, e.g. 600 / 3 = 200; PASS_TICKS until a
        // pass has been timed.
        double pass = timedPasses > 0 && passedAt > 0 ? (double) passedAt / timedPasses : PASS_TICKS;
        double left = switch (leg) {
            case OUT, TO_CAMP -> ticksLeftToCamp(toCamp) + passesNow() * pass;
            // Passes still to fly times the pass time, less the time already spent in the current
            // pass (at most one pass). Example: 6 wanted, 2 done, 200 per pass, 50 into this one
            // gives 4 * 200 - 50 = 750.
            case SWEEP -> Math.max(0, (passesNow() - passes) * pass - Math.min(pass, sweepTicks - passedAt));
            default -> 0;
        };

        return left;
    }

    /** Estimated ticks until it is back through the gate. */
    public double ticksLeftHome(double x, double z) {
        double gateAimX = gateX + normalX * APPROACH;
        double gateAimZ = gateZ + normalZ * APPROACH;
        // The run in from the approach point at FINAL_SPEED: 56 ticks.
        double in = APPROACH / FINAL_SPEED;
        double cruise = switch (leg) {
            // Assumes it turns for home over the camp and flies from there to the approach point.
            case OUT, TO_CAMP, SWEEP -> ticksToHomeward(x, z) + Math.hypot(gateAimX - campX, gateAimZ - campZ) / CRUISE_SPEED + in;
            case HOME -> Math.hypot(gateAimX - x, gateAimZ - z) / CRUISE_SPEED + in;
            // Only the distance still out from the gate at the last tick; zero once past the gate
            // plane.
            case FINAL -> Math.max(0, lastOut) / FINAL_SPEED;
            case AWAY -> 0;
        };

        return cruise;
    }

    /** Where the current pass aims, spread around the camp centre by order and pass. */
    double[] passAim() {
        // Darts are set 120 degrees apart and each pass steps another 137 degrees, so the aim
        // points do not repeat soon. Example: order 1, pass 2 gives 394, i.e. 34 degrees, 9 from
        // the centre.
        double lane = Math.toRadians(order * 120 + passes * 137);
        return new double[]{
                campX + PASS_SHIFT * Math.cos(lane),
                campZ + PASS_SHIFT * Math.sin(lane)};
    }

    public JumperInput next(double posX, double posY, double posZ, float yaw,
                            double velocityX, double velocityY, double velocityZ, double groundY) {
        // Only the camp and hunt steps switch the beam back on, and only for this tick.
        beam = false;
        // Counts ticks on the sweep only; pass times are measured against it.
        if (leg == Leg.SWEEP) sweepTicks++;
        double speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
        // Signed distance out along the gate normal; positive in front of the gate.
        double toward = (posX - gateX) * normalX + (posZ - gateZ) * normalZ;
        lastOut = toward;
        // Yaw change since the last tick in degrees, zero on the first tick.
        turning = Float.isNaN(lastYaw) ? 0 : wrap(yaw - lastYaw);
        lastYaw = yaw;
        // Each slow tick on the wings adds one, any other tick takes off two; hovering never
        // counts as stuck.
        stuck = speed < STUCK_SPEED && !vertical ? stuck + 1 : Math.max(0, stuck - 2);
        // After 8 stuck ticks it spends up to FREE_TICKS freeing itself, starting from this
        // height.
        if (stuck >= STUCK_TICKS && freeing == 0) {
            freeing = FREE_TICKS;
            freedFrom = posY;
            sinceRise = 0;
            stuck = 0;
        }
        if (freeing > 0) {
            freeing--;
            // Only a rise of more than 0.2 counts; wedged() reports more than 40 ticks without
            // one.
            if (posY > freedFrom + 0.2) {
                freedFrom = posY;
                sinceRise = 0;
            } else sinceRise++;
            // Backs off for the first BACK_TICKS of FREE_TICKS, then hovers up until
            // FREE_OVER above the ground; on its last tick freeing ends whatever the height.
            boolean backing = freeing >= FREE_TICKS - BACK_TICKS;
            if (backing || posY < groundY + FREE_OVER && freeing != 0) {
                vertical = true;
                return new JumperInput(backing ? -1 : 0, 0, 1, true, yaw, 0f);
            }
            // Freed: the leg's own steering takes over on the next tick.
            freeing = 0;
            // On the final it goes on hovering in and has to find the hold point again.
            if (leg == Leg.FINAL) {
                held = false;
                double across = (posX - gateX) * -normalZ + (posZ - gateZ) * normalX;
                return hoverIn(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, toward, across, groundY);
            }
            // One level tick on the wings at the current yaw; the leg steers again from the next
            // tick.
            vertical = false;
            return wings(yaw, 0f, speed, CRUISE_SPEED);
        }
        JumperInput input = switch (leg) {
            case OUT -> out(posX, posY, posZ, yaw, speed, toward, groundY);
            case TO_CAMP, SWEEP -> camp(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, groundY);
            case HOME -> home(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, groundY);
            case FINAL -> fin(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, toward, groundY);
            case AWAY -> away(posX, posY, posZ, speed, groundY);
        };

        return input;
    }

    /** Straight away from the gate, climbing to {@link #AWAY_OVER} above it or the ground. */
    private JumperInput away(double posX, double posY, double posZ, double speed, double groundY) {
        vertical = false;
        double outX = posX - gateX, outZ = posZ - gateZ;
        // Within 1 of the gate the direction from it is unreliable, so the normal is used.
        float heading = Math.hypot(outX, outZ) < 1 ? bearing(normalX, normalZ) : bearing(outX, outZ);
        double height = Math.max(groundY, gateY) + AWAY_OVER;
        // Negative pitch climbs; the climb is held to 20 degrees.
        float pitch = Math.max((float) -AWAY_CLIMB, pitchTo(posY, height));
        return wings(heading, pitch, speed, CRUISE_SPEED);
    }

    /** How far ahead to look at the ground; on the final only up to the stop short of the gate. */
    public double lookAhead() {
        // On the final it looks only up to 16 short of the gate, and not at all inside that.
        return leg == Leg.FINAL ? Math.max(0, lastOut - FINAL_CLEAR_STOP) : LOOK_AHEAD;
    }

    private JumperInput out(double posX, double posY, double posZ, float yaw, double speed, double along,
                            double groundY) {
        vertical = false;
        // At least gate height and 10 over the ground.
        double height = Math.max(gateY, groundY + CLEAR_OVER);
        // More than 8 below that height it climbs at 45 degrees and does not leave this leg.
        boolean under = height - posY > STEEP_FROM;
        if (along >= OUT_TO && !under) {
            leg = Leg.TO_CAMP;
            // The zero velocity only feeds the pass-end test, which then cannot end a pass this
            // tick.
            return camp(posX, posY, posZ, yaw, 0, 0, 0, speed, groundY);
        }
        // Well below the height it climbs steeply.
        return wings(bearing(normalX, normalZ), under ? (float) -CLIMB_MOST : pitchTo(posY, height), speed,
                height > posY + 4 ? CRUISE_SPEED : SWEEP_SPEED);
    }

    private JumperInput camp(double posX, double posY, double posZ, float yaw, double velocityX, double velocityY,
                             double velocityZ, double speed, double groundY) {
        double far = Math.hypot(campX - posX, campZ - posZ);
        // Within 48 it starts the sweep; nothing here turns the sweep back into cruising.
        if (leg == Leg.TO_CAMP && far < 48.0) leg = Leg.SWEEP;
        if (leg == Leg.TO_CAMP) {
            double height = Math.max(campY + CRUISE_OVER, groundY + CLEAR_OVER);
            return wings(bearing(campX - posX, campZ - posZ), pitchTo(posY, height), speed, CRUISE_SPEED);
        }
        // A marked quarry replaces the passes over the camp.
        if (hunting) {
            return hunt(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, far, groundY);
        }
        // overCamp stays set after leaving the radius; the beam is on only inside it.
        if (far <= SWEEP_RADIUS) {
            overCamp = true;
            beam = true;
        }
        // A pass ends once it is well past the camp and still flying away from it.
        double leaving = (posX - campX) * velocityX + (posZ - campZ) * velocityZ;
        // leaving is positive when horizontal velocity points away from the camp; a pass counts 80
        // past it.
        if (overCamp && far > TURN_BACK && leaving > 0) {
            overCamp = false;
            passes++;
            timed();
            if (passes >= passesNow()) {
                leg = Leg.HOME;
                beam = false;
                return home(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, groundY);
            }
        }
        double[] aim = passAim();
        // Over the camp it holds its track so it flies straight through; otherwise it turns for
        // the next aim point.
        float aimYaw = overCamp ? bearing(velocityX, velocityZ) : bearing(aim[0] - posX, aim[1] - posZ);
        double height = Math.max(campY + SWEEP_OVER, groundY + CLEAR_OVER);
        return wings(aimYaw, pitchTo(posY, height), speed, SWEEP_SPEED);
    }

    private JumperInput hunt(double posX, double posY, double posZ, float yaw, double velocityX, double velocityY,
                             double velocityZ, double speed, double far, double groundY) {
        double toX = quarryX - posX;
        double toZ = quarryZ - posZ;
        double near = Math.hypot(toX, toZ);
        // Beam on within 28 of the camp or 7 of the quarry.
        beam = far <= SWEEP_RADIUS || near <= HUNT_BEAM;
        float toward = bearing(toX, toZ);
        // 0 to 180 degrees between the nose and the quarry.
        double off = Math.abs(wrap(toward - yaw));
        if (freshQuarry) {
            freshQuarry = false;
            // A quarry more than 60 degrees off the nose and within 70 is flown past first to get
            // room to turn back.
            extending = off > BEHIND && near < TURN_ROOM;
            closest = Double.MAX_VALUE;
        }
        if (!extending) {
            // Closest the beam origin has come to the quarry on this pass.
            double[] nose = DartAutopilot.nose(yaw);
            closest = Math.min(closest, Math.hypot(quarryX - (posX - nose[0] * DartShape.BEAM_Z),
                    quarryZ - (posZ - nose[1] * DartShape.BEAM_Z)));
        }
        // More than 90 degrees off and within 70 means it has just gone past the quarry.
        if (!extending && off > 90 && near < TURN_ROOM) {
            extending = true;
            // A pass counts if it came within 2 of the quarry, or on the second miss in a row.
            if (closest <= QUARRY_OVER || ++misses >= 2) {
                passes++;
                timed();
                misses = 0;
            }
            closest = Double.MAX_VALUE;
            if (passes >= passesNow()) {
                leg = Leg.HOME;
                beam = false;
                hunting = false;
                return home(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, groundY);
            }
        }
        // 70 or more away it turns back at the quarry.
        if (extending && near >= TURN_ROOM) extending = false;
        float aimYaw = extending ? bearing(velocityX, velocityZ) : toward;
        double height = Math.max(campY + SWEEP_OVER, groundY + CLEAR_OVER);
        return wings(aimYaw, pitchTo(posY, height), speed, SWEEP_SPEED);
    }

    private void timed() {
        // sweepTicks at the latest pass end; with timedPasses this gives the average pass time.
        passedAt = sweepTicks;
        timedPasses++;
    }

    private JumperInput home(double posX, double posY, double posZ, float yaw, double velocityX, double velocityY,
                             double velocityZ, double speed, double groundY) {
        double pointX = gateX + normalX * APPROACH;
        double pointZ = gateZ + normalZ * APPROACH;
        double far = Math.hypot(pointX - posX, pointZ - posZ);
        // With the gate shut, circle the approach point.
        if (!gateOpen && far < LOITER_RADIUS + LOITER_JOIN) {
            // Aims 50 degrees further round the 30 radius circle; joining happens within 42 of the
            // point.
            double angle = Math.atan2(posZ - pointZ, posX - pointX) + Math.toRadians(LOITER_LEAD);
            double toX = pointX + Math.cos(angle) * LOITER_RADIUS - posX;
            double toZ = pointZ + Math.sin(angle) * LOITER_RADIUS - posZ;
            double height = Math.max(gateY + LOITER_OVER, groundY + CLEAR_OVER);
            return wings(bearing(toX, toZ), pitchTo(posY, height), speed, SWEEP_SPEED);
        }
        double along = (posX - gateX) * normalX + (posZ - gateZ) * normalZ;
        // Within 26 of the approach point, at least decideAt + 6 out and within 90 degrees of
        // inbound. At speed 1.0 that is 34 out.
        if (far < LINED && gateOpen && along >= decideAt(speed) + TURN_IN_ROOM
                && Math.abs(wrap(yaw - bearing(-normalX, -normalZ))) <= TURN_IN_HEADING) {
            leg = Leg.FINAL;
            // Fresh state for this approach; resume relies on this reset.
            committed = false;
            held = false;
            blocked = 0;
            unblocking = 0;
            pushing = false;
            return fin(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, along, groundY);
        }
        double height = Math.max(gateY, groundY + CLEAR_OVER);
        double across = (posX - gateX) * -normalZ + (posZ - gateZ) * normalX;
        float aim;
        // Far out and inside the cone, aim 32 along the centreline toward the gate (never nearer
        // than 56), eased by the turn rate. Example: 120 out, 30 across gives an aim 88 out.
        if (along > APPROACH + LINED && Math.abs(across) < along - APPROACH) {
            double on = Math.max(APPROACH, along - HOME_REACH);
            aim = (float) (bearing(gateX + normalX * on - posX, gateZ + normalZ * on - posZ) - TURN_DAMP * turning);
        } else if (gateOpen) {
            // Otherwise fly out to a point 132 out on the centreline, so it comes back in along it
            // through the cone.
            double on = 132.0;
            aim = bearing(gateX + normalX * on - posX, gateZ + normalZ * on - posZ);
        } else {
            // Gate shut and not yet near: head for the approach point until loitering starts.
            aim = bearing(pointX - posX, pointZ - posZ);
        }
        // Cruise speed beyond 64 from the approach point.
        return wings(aim, pitchTo(posY, height), speed, far > 64.0 ? CRUISE_SPEED : SWEEP_SPEED);
    }

    private JumperInput fin(double posX, double posY, double posZ, float yaw, double velocityX, double velocityY,
                            double velocityZ, double speed, double along, double groundY) {
        double across = (posX - gateX) * -normalZ + (posZ - gateZ) * normalX;
        // Back to home if the gate shuts or it is more than 2 past the gate plane.
        if (!gateOpen || along < -2) {
            vertical = false;
            leg = Leg.HOME;
            return home(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, groundY);
        }
        double high = posY - gateY;
        double drift = velocityX * -normalZ + velocityZ * normalX;
        if (!vertical && !committed) {
            // Only where the ground sits at most 0.5 above gate level.
            boolean clear = groundY + FINAL_CLEAR < gateY + 2;
            double decide = decideAt(speed);
            // Before the decide point, too high to sink at 0.35 per unit means hover. Example:
            // decide 28, 48 out: more than 8 above the gate.
            if (clear && along > decide && high > (along - decide) * SINK_SLOPE + 1) {
                vertical = true;
            } else if (along <= decide) {
                // Fly straight in only if it will arrive lined up; otherwise hover in.
                committed = true;
                // Ticks until the gate at this speed (at least 0.5), capped at 10.
                double then = Math.min(along / Math.max(speed, 0.5), LINED_AHEAD);
                // Hover if already more than 1 off in side or height, predicted more than 0.5 off,
                // or more than 5 degrees off inbound.
                vertical = Math.abs(across) > LINED_NEAR || Math.abs(high) > LINED_NEAR
                        || Math.abs(across + drift * then) > LINED_OFF
                        || Math.abs(high + velocityY * then) > LINED_OFF
                        || Math.abs(wrap(yaw - bearing(-normalX, -normalZ))) > LINED_HEADING;
            }
        }
        if (vertical) {
            return hoverIn(posX, posY, posZ, yaw, velocityX, velocityY, velocityZ, speed, along, across, groundY);
        }
        // Carrot at 0.6 of the distance out, kept within 12 to 18. Example: 20 out gives 12, 40
        // out gives 18.
        double reach = Math.max(CARROT_LEAST, Math.min(CARROT, along * 0.6));
        // Starts from where sideways drift will have carried it 8 ticks on, so the aim cancels the
        // drift.
        double fromX = posX + -normalZ * drift * LEAD;
        double fromZ = posZ + normalX * drift * LEAD;
        double toX = gateX + normalX * (along - reach) - fromX;
        double toZ = gateZ + normalZ * (along - reach) - fromZ;
        // Example: 3 above the gate, no sink, reach 18 gives atan2(3, 18) = 9.5 degrees, times 1.5
        // = 14 degrees down.
        float aimPitch = (float) Math.max(-30,
                Math.min(35, Math.toDegrees(Math.atan2(high + velocityY * LEAD, reach)) * 1.5));
        // More than 16 out over ground near gate level, the dive is capped to stay 1.5 over the
        // ground.
        if (along > FINAL_CLEAR_STOP && groundY + FINAL_CLEAR > gateY) {
            aimPitch = Math.min(aimPitch, pitchTo(posY, groundY + FINAL_CLEAR));
        }
        return wings((float) (bearing(toX, toZ) - TURN_DAMP * turning), aimPitch, speed, FINAL_SPEED);
    }

    /** Distance out from the gate at which the final must decide how to go in. */
    static double decideAt(double speed) {
        // Grows with the square of speed. Example: speed 1.2 gives 8.525 + 6 + 16.3 + 2 = 32.8; at
        // 1.0 it stays at the 28 floor.
        return Math.max(COMMIT_OUT, HOLD_OUT + speed * 5 + speed * speed / 0.08829000000000001 + 2);
    }

    private JumperInput hoverIn(double posX, double posY, double posZ, float yaw, double velocityX, double velocityY,
                                double velocityZ, double speed, double along, double across, double groundY) {
        vertical = true;
        // Backs off for UNBLOCK_TICKS, giving up the hold.
        if (unblocking > 0) {
            unblocking--;
            held = false;
            pushing = false;
            return new JumperInput(-1, 0, 1, true, yaw, 0f);
        }
        // Counts ticks when last tick's input moved it less than 0.02; 30 in a row start the
        // back-off.
        blocked = pushing && speed < 0.02 ? blocked + 1 : 0;
        if (blocked >= BLOCKED_TICKS) {
            blocked = 0;
            unblocking = UNBLOCK_TICKS;
        }
        float inbound = bearing(-normalX, -normalZ);
        double toX = gateX + normalX * HOLD_OUT - posX;
        double toZ = gateZ + normalZ * HOLD_OUT - posZ;
        double far = Math.hypot(toX, toZ);
        // Held within 0.35 across and 2 along of the hold point; lost only beyond 0.7 across and
        // only while more than 5.525 out.
        if (!held && Math.abs(across) < HOLD_NEAR && Math.abs(along - HOLD_OUT) < HOLD_ALONG) {
            held = true;
        } else if (held && Math.abs(across) > HOLD_LOST && along > 5.525) {
            held = false;
        }
        // Gate level once held or within 16; farther out at least 1.5 over the ground.
        double height = held || along <= FINAL_CLEAR_STOP ? gateY : Math.max(gateY, groundY + FINAL_CLEAR);
        // Target climb is a quarter of the height error, limited to 0.3 either way.
        int lift = DartAutopilot.pick(velocityY, clamp((height - posY) * 0.25, 0.3), 0.3);
        float heading;
        double wanted;
        double facing;
        if (held) {
            // Creep in through the gate once level with it.
            heading = bearing(gateX - normalX * CREEP_AIM - posX, gateZ - normalZ * CREEP_AIM - posZ);
            // Creeps at 0.3 only within 0.3 of gate height, otherwise stops to level first.
            wanted = Math.abs(posY - gateY) < 0.3 ? 0.3 : 0.0;
            // Forward input only while heading within this many degrees.
            facing = 3.0;
        } else {
            // Face inbound and back up if the hold point is behind.
            heading = bearing(toX, toZ);
            double toward = 1.0;
            // A hold point more than 100 degrees off inbound lies behind; face the other way and
            // reverse.
            if (Math.abs(wrap(heading - inbound)) > 100.0) {
                heading = (float) wrap(heading + 180.0);
                toward = -1.0;
            }
            // 0.15 per unit away, at most 0.3.
            wanted = toward * Math.min(0.3, far * 0.15);
            facing = 10.0;
        }
        double[] nose = DartAutopilot.nose(yaw);
        double going = velocityX * nose[0] + velocityZ * nose[1];
        int forward = DartAutopilot.pick(going, Math.abs(wrap(heading - yaw)) < facing ? wanted : 0.0, 0.3);
        // Read on the next tick by the blocked count.
        pushing = forward != 0 || lift != 0;
        return new JumperInput(forward, 0, lift, true, heading, 0f);
    }

    /** Pitch toward {@code altitude}, limited to a climb of 45 and a dive of 35 degrees. */
    private static float pitchTo(double posY, double altitude) {
        // 1.5 degrees per unit of height error; negative pitch climbs. Example: 10 below gives
        // -15.
        return (float) Math.max(-45, Math.min(35, (posY - altitude) * 1.5));
    }

    private static JumperInput wings(float aimYaw, float aimPitch, double speed, double cruise) {
        // Dead band from 0.05 under to 0.1 over cruise speed.
        int thrust = speed < cruise - 0.05 ? 1 : speed > cruise + 0.1 ? -1 : 0;
        return new JumperInput(thrust, 0, 0, true, aimYaw, aimPitch);
    }

    public static float bearing(double dx, double dz) {
        // +z is 0 degrees, -x is 90 and +x is -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static double wrap(double degrees) {
        // Into [-180, 180): 190 becomes -170, -190 becomes 170.
        double d = degrees % 360;
        return d >= 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    private static double clamp(double value, double limit) {
        // limit must not be negative.
        return Math.max(-limit, Math.min(limit, value));
    }
}
