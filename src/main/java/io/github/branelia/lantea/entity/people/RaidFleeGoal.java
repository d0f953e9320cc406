package io.github.branelia.lantea.entity.people;

import io.github.branelia.lantea.core.athos.AthosCaves;
import io.github.branelia.lantea.core.people.Every;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.server.athos.AthosCamp;
import io.github.branelia.lantea.server.wraith.WraithRaids;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Run inside when a raid starts: head for the cavern mouth, and once
 * close, slip into the caves and hide. Once the raid is over they
 * walk back out the way home.
 */
public final class RaidFleeGoal extends Goal {

    /** Close enough that a raid anywhere on Athos drives people in. */
    private static final double ALARM = 120;
    /** Dart close enough to dodge. */
    private static final double DODGE_NEAR = 22;
    /** How far a dodge step carries. */
    private static final int DODGE = 7;
    /** Length of one step toward the cavern mouth. */
    private static final double LEG = 18.0;
    /** Distance from the cavern mouth at which they go straight for a hiding spot. */
    private static final double CAVES_NEAR = 22;
    private static final double RUN = 0.85;
    /** Ticks between picking a new way. */
    private static final int REPLAN = 20;
    /** Ticks after a raid is noticed before someone runs, plus a per-person spread. */
    private static final int LATE_FROM = 300;
    private static final int LATE_SPREAD = 500;
    /** Raiders this close make them run sooner. */
    private static final double SEEN = 24;
    private static final int STARE_FROM = 20;
    private static final int STARE_SPREAD = 40;

    /** Range within which a raid still counts as going on. */
    private static final double OVER = 100000;
    /** Going home: blocks per leg of the way back... */
    private static final int HOME_LEG = 10;
    /** ...plus a random spread per leg. */
    private static final int HOME_LEG_SPREAD = 9;
    /** Random delay, in ticks, before setting off home. */
    private static final int HOME_LATE_SPREAD = 600;
    /** How far off the middle of the run a fugitive steers. */
    private static final double HOME_LANE = 2.0;
    /** Near the cavern mouth, a lane at most this far off centre. */
    private static final double RAMP_LANE = 1.0;
    /** Nerve gives out after this long walking with no gain. */
    private static final int HOME_STALL = 300;

    /** One read per level — the floor down there never changes. */
    private static final Map<ServerLevel, Integer> CAVES_FLOOR = new WeakHashMap<>();

    private static final int ANTECHAMBER_Z = -16;

    private final TownsfolkEntity person;
    private final Every looks;
    private final Every checks;

    private double pace = 1.0;

    private int replan;
    @Nullable
    private BlockPos hide;
    /** Game time at which they set off running; -1 while no raid is near. */
    private long whenLate = -1;
    /** Game time at which they set off home. */
    private long homeAt = -1;

    public RaidFleeGoal(TownsfolkEntity person) {
        this.person = person;
        looks = new Every(10, person.getId());
        checks = new Every(REPLAN, person.getId());
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // canUse runs only on the ticks `looks` allows and only server-side; on every other tick
        // it returns false.
        if (!looks.due(person.tickCount)
                || !(person.level() instanceof ServerLevel level)) {
            return false;
        }
        // 120 is the ALARM range. When no raid is that close, whenLate is reset so the next raid
        // draws a fresh delay.
        if (!WraithRaids.raidNear(level, person.position(), ALARM)) {
            whenLate = -1;
            // A person who fled and is still down by the caves starts again in homeward mode.
            if (owesWayHome && away(level)) {
                homeward = true;
                return true;
            }
            owesWayHome = false;
            return false;
        }
        // A raid nearby always cancels the walk home.
        homeward = false;
        long now = level.getGameTime();
        // seeded per person, so each keeps their own delay
        Random own = new Random(person.getUUID().getMostSignificantBits());
        if (whenLate < 0) {
            // For example, the delay falls between 300 and 799 ticks after the raid is noticed.
            whenLate = now + LATE_FROM + own.nextInt(LATE_SPREAD);
        }
        if (!WraithRaids.raidersNear(level, person.position(), SEEN).isEmpty()) {
            // Min means seeing raiders can only bring the start forward, to 20–59 ticks from now.
            whenLate = Math.min(whenLate, now + STARE_FROM + own.nextInt(STARE_SPREAD));
        }
        return now >= whenLate;
    }

    @Override
    public boolean canContinueToUse() {
        if (!checks.due(person.tickCount)) {
            return true;
        }
        if (person.level() instanceof ServerLevel level) {
            // The walk home keeps going while no raid is within 120, they are still away, and they
            // have not stalled.
            if (homeward) {
                return !WraithRaids.raidNear(level, person.position(), ALARM)
                        && away(level) && !lost();
            }
            // Fleeing lasts while any raid is within 100000, far wider than the 120 that starts
            // it, so they stay hidden until it ends.
            return WraithRaids.raidNear(level, person.position(), OVER);
        }
        return false;
    }

    @Override
    public void start() {
        checks.from(person.tickCount);
        replan = 0;
        hide = null;
        if (homeward) {
            // This resets progress so lost() measures from this start.
            bestZ = Double.NEGATIVE_INFINITY;
            bestAt = person.tickCount;
            beached = false;
            // homeAt is only below zero on the first homeward start after a flee. Later restarts
            // keep the same delay, lane and pace.
            if (homeAt < 0 && person.level() instanceof ServerLevel s) {
                homeAt = s.getGameTime()
                        + person.getRandom().nextInt(HOME_LATE_SPREAD);
                // a starting lane apiece
                lane = (person.getRandom().nextDouble() * 2 - 1) * HOME_LANE * 0.75;
                // each walks at their own pace
                pace = 0.85 + person.getRandom().nextDouble() * 0.25;
            }
            return;
        }
        person.standUp();
    }

    @Override
    public void stop() {
        person.getNavigation().stop();
        hide = null;
        // A finished flee always leaves the walk home owed. homeAt is cleared so the next walk
        // home draws a new delay.
        if (!homeward) {
            owesWayHome = true;
            homeAt = -1;
        } else if (lost() || !(person.level() instanceof ServerLevel s) || !away(s)) {
            // home, or stuck on the way: stop owing the walk back
            owesWayHome = false;
            homeAt = -1;
        }
        homeward = false;
    }

    /**
     * The replan countdowns count single ticks, so this must tick every tick.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (person.level() instanceof ServerLevel level) {
            if (homeward) {
                home(level);
                return;
            }
            // in the caves: pick one hiding spot and walk there
            if (inCaves(level)) {
                // A spot is picked only while hide is null. Once set, they stay put after reaching
                // it or failing to path; a null result is retried each tick.
                if (hide == null || person.getNavigation().isDone()) {
                    if (hide == null) {
                        hide = spotInCaves(level);
                        if (hide != null) {
                            person.getNavigation().moveTo(hide.getX() + 0.5,
                                    hide.getY(), hide.getZ() + 0.5, RUN * 0.7);
                        }
                    }
                }
                return;
            }
            // Dodging comes before heading for the caves.
            WraithDart coming = coming(level);
            if (coming != null) {
                // a dart is coming: step aside, re-deciding now and then
                if (--replan <= 0 || person.getNavigation().isDone()) {
                    dodge(coming);
                    replan = REPLAN / 2;
                }
                return;
            }
            // The current path is kept until the countdown runs out or the path ends.
            if (--replan > 0 && !person.getNavigation().isDone()) {
                return;
            }
            replan = REPLAN;
            BlockPos caves = cavesInside(level);
            // caves is null off Athos, or while the floor can't be found.
            if (caves == null) {
                // no caves to reach: just get away from the nearest raider
                List<WraithDart> near = WraithRaids.raidersNear(level, person.position(), ALARM);
                if (!near.isEmpty()) {
                    Vec3 away = DefaultRandomPos.getPosAway(person, 16, 6, near.get(0).position());
                    if (away != null) {
                        person.getNavigation().moveTo(away.x, away.y, away.z, RUN);
                    }
                }
                return;
            }
            double toX = caves.getX() + 0.5 - person.getX();
            double toZ = caves.getZ() + 0.5 - person.getZ();
            double far = Math.hypot(toX, toZ);
            // (600.5, -164.5) is the cavern mouth in world coordinates.
            double frontX = 600.5 - person.getX();
            double frontZ = -164.5 - person.getZ();
            // close to the mouth: go straight for a hiding spot
            if (Math.hypot(frontX, frontZ) < CAVES_NEAR) {
                hide = spotInCaves(level);
                BlockPos to = hide != null ? hide : caves;
                person.getNavigation().moveTo(to.getX() + 0.5, to.getY(),
                        to.getZ() + 0.5, RUN);
                return;
            }
            // otherwise take a leg toward the mouth, turning further aside
            // each time a way can't be found
            for (int attempt = 0; attempt < 5; attempt++) {
                // The turn is 0, -30, +30, -60, +60 degrees over the five attempts. If all fail,
                // the next try comes in REPLAN ticks.
                double turn = Math.toRadians((attempt + 1) / 2 * 30.0 * (attempt % 2 == 0 ? 1 : -1));
                double dx = frontX / Math.max(far, 1e-3) * Math.cos(turn)
                        - frontZ / Math.max(far, 1e-3) * Math.sin(turn);
                double dz = frontX / Math.max(far, 1e-3) * Math.sin(turn)
                        + frontZ / Math.max(far, 1e-3) * Math.cos(turn);
                int x = Mth.floor(person.getX() + dx * LEG);
                int z = Mth.floor(person.getZ() + dz * LEG);
                // A target in an unloaded chunk is skipped for the next turn.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (person.getNavigation().moveTo(x + 0.5, y, z + 0.5, RUN)) {
                    return;
                }
            }
            return;
        }
    }

    /** Send them home: out of the caves and along the path, a leg at a time. */
    private void home(ServerLevel level) {
        // While they wait, the stall clock is held at now, so the delay never counts as being
        // lost.
        if (level.getGameTime() < homeAt) {
            bestAt = person.tickCount;
            return;
        }
        // along is the distance up the path from the mouth at z = -165. away() ends at 127.
        double along = person.getZ() - AthosCaves.ORIGIN_Z;
        // Gains of half a block or less do not reset the stall clock.
        if (along > bestZ + 0.5) {
            bestZ = along;
            bestAt = person.tickCount;
        }
        // After a failed try, they wait out the full countdown; otherwise an idle navigator would
        // retry every tick.
        if (--replan > 0 && (beached || !person.getNavigation().isDone())) {
            return;
        }
        replan = REPLAN;
        double speed = person.walkingSpeed() * pace;
        int floor = floor(level);
        // Still in the caves, they first head for the mouth.
        if (floor != Integer.MIN_VALUE && inCaves(level)) {
            beached = !person.getNavigation().moveTo(600.5, floor, -163.5, speed);
            return;
        }
        int leg = HOME_LEG + person.getRandom().nextInt(HOME_LEG_SPREAD);
        // The cap of 129 lies past 127, so the last leg carries them out of away(). For example,
        // along 40 with leg 14 gives z 54 and worldZ -111.
        int z = (int) Math.min(AthosCaves.PATH_FROM_Z, Math.max(along, 0.0) + leg);
        int worldZ = AthosCaves.ORIGIN_Z + z;
        int middle = AthosCaves.ORIGIN_X + AthosCaves.pathX(z);
        // If the chunk is not loaded, they try again after REPLAN ticks.
        if (!level.hasChunk(middle >> 4, worldZ >> 4)) {
            return;
        }
        // The first 18 blocks, up the ramp, allow a lane of at most ±1.
        double widest = z <= 18 ? RAMP_LANE : HOME_LANE;
        // The lane drifts by up to ±0.8 per leg and stays clamped.
        lane = Mth.clamp(lane + (person.getRandom().nextDouble() * 2 - 1) * 0.8, -widest, widest);
        int x = middle + (int) Math.round(lane);
        // fall back to the middle of the path if their lane has no way
        beached = !walkTo(level, x, worldZ, speed) && (x == middle || !walkTo(level, middle, worldZ, speed));
    }

    private boolean walkTo(ServerLevel level, int x, int z, double speed) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return person.getNavigation().moveTo(x + 0.5, y, z + 0.5, speed);
    }

    private boolean lost() {
        // This is true after more than 300 ticks without a gain over bestZ.
        return person.tickCount - bestAt > HOME_STALL;
    }

    /** On Athos and not yet back up the path. */
    private boolean away(ServerLevel level) {
        return level.dimension().equals(AthosCamp.ATHOS) && person.getZ() - AthosCaves.ORIGIN_Z < 127.0;
    }

    /** The nearest dart heading their way, or right on top of them. */
    @Nullable
    private WraithDart coming(ServerLevel level) {
        WraithDart nearest = null;
        double best = Double.MAX_VALUE;
        for (WraithDart dart : WraithRaids.raidersNear(level, person.position(), DODGE_NEAR)) {
            Vec3 way = dart.motionSeen();
            double toX = person.getX() - dart.getX();
            double toZ = person.getZ() - dart.getZ();
            double far = Math.hypot(toX, toZ);
            // Darts more than 4 blocks off count only if their motion points toward the person.
            // Closer than that, any dart counts.
            if (far > 4.0 && toX * way.x + toZ * way.z <= 0.0 || !(far < best)) {
                continue;
            }
            best = far;
            nearest = dart;
        }
        return nearest;
    }

    /** Step sideways out of the dart's line, on the side they already stand. */
    private void dodge(WraithDart dart) {
        Vec3 way = dart.motionSeen();
        double along = Math.hypot(way.x, way.z);
        double sx;
        double sz;
        if (along > 1e-3) {
            // This is the unit vector at right angles to the dart's motion. A dart that is almost
            // still gets a random direction.
            sx = -way.z / along;
            sz = way.x / along;
        } else {
            double angle = person.getRandom().nextDouble() * Math.PI * 2.0;
            sx = Math.cos(angle);
            sz = Math.sin(angle);
        }
        double side = (person.getX() - dart.getX()) * sx + (person.getZ() - dart.getZ()) * sz;
        if (side < 0.0) {
            sx = -sx;
            sz = -sz;
        }
        // The aim is 14 blocks out to the side, searched within 7 across, 3 up or down, and a
        // 60-degree cone.
        Vec3 to = DefaultRandomPos.getPosTowards(person, DODGE, 3,
                person.position().add(sx * DODGE * 2.0, 0.0, sz * DODGE * 2.0), Math.PI / 3);
        if (to != null) {
            person.getNavigation().moveTo(to.x, to.y, to.z, RUN);
        }
    }

    private boolean inCaves(ServerLevel level) {
        int floor = floor(level);
        if (floor == Integer.MIN_VALUE) {
            return false;
        }
        double x = person.getX() - AthosCaves.ORIGIN_X;
        double z = person.getZ() - AthosCaves.ORIGIN_Z;
        // The box is relative to (600, -165): world x 583..618 and z -203..-167, below floor + 3.
        return x >= -17.0 && x <= 18.0 && z >= -38.0 && z <= -2.0 && person.getY() < floor + 3;
    }

    @Nullable
    private static BlockPos cavesInside(ServerLevel level) {
        int floor = floor(level);
        // This is the same column the floor is read from.
        return floor == Integer.MIN_VALUE ? null : new BlockPos(600, floor, -181);
    }

    /** A free spot in the hall or the side room, the same ones for each person. */
    @Nullable
    private BlockPos spotInCaves(ServerLevel level) {
        int floor = floor(level);
        if (floor == Integer.MIN_VALUE) {
            return null;
        }
        // The seed comes from the other half of the UUID than the flee delay, so each person gets
        // the same candidates every time.
        Random random = new Random(person.getUUID().getLeastSignificantBits());
        for (int attempt = 0; attempt < 24; attempt++) {
            // The first 16 tries fall in the hall (world z -199..-188); the last 8 fall in the
            // side room (z -184..-178).
            boolean hall = attempt < 16;
            int x = hall ? random.nextInt(15) - 7 : random.nextInt(9) - 4;
            int z = hall ? -34 + random.nextInt(12) : -19 + random.nextInt(7);
            BlockPos at = new BlockPos(AthosCaves.ORIGIN_X + x, floor, AthosCaves.ORIGIN_Z + z);
            if (free(level, at)) {
                return at;
            }
        }
        // If no spot is free, they go to the fixed point inside, free or not.
        return cavesInside(level);
    }

    /** Room to stand: two clear blocks over a solid one. */
    private static boolean free(ServerLevel level, BlockPos at) {
        // An unloaded block counts as not free.
        return level.isLoaded(at) && level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty();
    }

    /**
     * Scans down from the surface above the cavern for the first spot to
     * stand on; that is the caves' floor.
     */
    private static int floor(ServerLevel level) {
        if (!level.dimension().equals(AthosCamp.ATHOS)) {
            return Integer.MIN_VALUE;
        }
        // Only found floors are cached, so a failed read is retried on the next call. The weak
        // keys let an unloaded level drop out.
        Integer known = CAVES_FLOOR.get(level);
        if (known != null) {
            return known;
        }
        int x = AthosCaves.ORIGIN_X;
        int z = -181;
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The scan checks 22 heights, from two below the surface down to 23 below.
        for (int y = top - 2; y > top - 24; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (free(level, at)) {
                CAVES_FLOOR.put(level, y);
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** How far off the middle of the path they walk home. */
    private double lane;

    /**
     * This is set when a flee ends. It is cleared once they are home or have stalled.
     */
    private boolean owesWayHome;

    /**
     * This picks which mode the running goal is in; canUse decides it.
     */
    private boolean homeward;
    /** No way could be found on the last try. */
    private boolean beached;
    /** Furthest along the way home so far, and the tick it was reached. */
    private double bestZ;
    private int bestAt;

}
