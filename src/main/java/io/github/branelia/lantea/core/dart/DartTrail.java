package io.github.branelia.lantea.core.dart;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Plays back a dart's received samples as one continuous curve, a short,
 * self-adjusting delay behind the newest sample: positions are interpolated
 * between samples and, past the newest, extrapolated along its velocity for
 * at most {@link #MOST_AHEAD} ticks.
 */
public final class DartTrail {

    /** The starting playback delay, in ticks. */
    public static final double FIRST_DELAY = 3;
    /*
     * The delay moves between LEAST_DELAY and MOST_DELAY: it grows by a tick
     * whenever playback overtakes the newest sample right after one arrived,
     * and shrinks by half a tick after CALM_TICKS ticks without that happening.
     */
    static final double LEAST_DELAY = 2;
    public static final double MOST_DELAY = 8;
    static final int CALM_TICKS = 200;
    /** Eased correction per tick toward the point a delay behind the newest sample. */
    static final double LEAN = 0.10;
    /** Hard cap on one tick's correction. */
    static final double LEAN_MOST = 0.12;
    /** Past this drift, playback jumps straight back to a delay behind the newest sample. */
    static final double RESYNC = 10;
    /** Fastest movement per tick that is still interpolated; farther jumps are held instead. */
    static final double JUMP = 8;
    /** Longest extrapolation past the newest sample, in ticks. */
    static final double MOST_AHEAD = 5;
    /** How many ticks without a new sample until the trail counts as inactive. */
    static final int STALE_TICKS = 40;
    /**
     * Cap on buffered samples. When it is exceeded, the oldest are dropped first.
     */
    private static final int KEPT = 64;

    /**
     * Where the dart is: position, yaw and bank, velocity, and the nose when
     * a sample told it (NaN otherwise).
     */
    public record Pose(double x, double y, double z, float yaw, float bank,
            double vx, double vy, double vz, float nose) {
        public Pose(double x, double y, double z, float yaw, float bank) {
            this(x, y, z, yaw, bank, 0, 0, 0, Float.NaN);
        }

        public Pose(double x, double y, double z, float yaw, float bank,
                double vx, double vy, double vz) {
            this(x, y, z, yaw, bank, vx, vy, vz, Float.NaN);
        }

        /** Whether a sample actually told the nose this pose is facing (NaN → unknown). */
        public boolean noseTold() {
            return !Float.isNaN(nose);
        }
    }

    private record Sample(double stamp, double x, double y, double z, float yaw, float bank,
            double vx, double vy, double vz, float nose) {
        Pose pose() {
            return new Pose(x, y, z, yaw, bank, vx, vy, vz, nose);
        }
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private boolean started;
    /** The Dart instance these samples belong to, so a replaced id resets the reader. */
    private int epoch;
    /** Next draw instant, in receiver ticks. */
    private double play;
    private double delay = FIRST_DELAY;
    private int calm;
    /** Consecutive ticks without a new sample — feeds {@link #active()}. */
    private int quiet;

    public void accept(int epoch, long stamp, double x, double y, double z,
            float yaw, float bank, double vx, double vy, double vz, Pose drawn) {
        accept(epoch, stamp, x, y, z, yaw, bank, vx, vy, vz, drawn, false);
    }

    public void accept(int epoch, long stamp, double x, double y, double z,
            float yaw, float bank, double vx, double vy, double vz, Pose drawn, boolean shownBefore) {
        accept(epoch, stamp, x, y, z, yaw, bank, Float.NaN, vx, vy, vz, drawn, shownBefore);
    }

    /**
     * @param drawn  where the overlay stands right now: on an epoch turn the
     *               curve restarts from this pose, so it does not jump.
     * @param shownBefore the overlay was already on screen before this trail
     *               started, so the first sample is handled as an epoch turn
     *               starting from {@code drawn}.
     */
    public void accept(int epoch, long stamp, double x, double y, double z,
            float yaw, float bank, float nose, double vx, double vy, double vz,
            Pose drawn, boolean shownBefore) {
        Sample told = new Sample(stamp, x, y, z, yaw, bank, vx, vy, vz, nose);
        quiet = 0;
        if (!started && shownBefore) {
            // Force the epoch branch below, so playback starts from the pose
            // already on screen.
            started = true;
            // One below the incoming epoch can never equal it, even when it wraps at
            // Integer.MIN_VALUE, so the epoch branch always runs next.
            this.epoch = epoch - 1;
        }
        if (!started) {
            started = true;
            this.epoch = epoch;
            samples.clear();
            // Lay samples backward along the current velocity, far enough to
            // cover the opening delay, so the first frames already move at the
            // dart's real pace.
            int back = (int) Math.ceil(delay) + 1;
            for (int k = back; k >= 1; k--) {
                samples.addLast(new Sample(stamp - k, x - vx * k, y - vy * k, z - vz * k,
                        yaw, bank, vx, vy, vz, nose));
            }
            samples.addLast(told);
            play = stamp - delay;
            return;
        }
        if (epoch != this.epoch) {
            // A new Dart instance: the old samples mean nothing now; restart
            // the curve from the overlay's drawn pose.
            this.epoch = epoch;
            samples.clear();
            play = stamp - delay;
            // Stamped exactly at play, so the curve starts on the drawn pose and blends toward the
            // told one over the delay. Since delay is at least 2, the span between the two samples
            // stays positive.
            samples.addLast(new Sample(play, drawn.x(), drawn.y(), drawn.z(), drawn.yaw(), drawn.bank(),
                    vx, vy, vz, drawn.nose()));
            samples.addLast(told);
            return;
        }
        Sample newest = samples.peekLast();
        if (newest != null && stamp <= newest.stamp()) {
            return; // a stray out-of-order datagram has no place in the curve
        }
        if (newest != null) {
            // Example: newest at 10 and this one at 13 adds a zero-velocity hold at 12. The dart
            // stands from 10 to 12, then moves in the last tick.
            boolean waited = stamp - newest.stamp() > 1;
            if (waited) {
                // Ticks without a packet held the dart at its last pose; record
                // that, so the gap is not interpolated as slow movement.
                samples.addLast(new Sample(stamp - 1, newest.x(), newest.y(), newest.z(),
                        newest.yaw(), newest.bank(), 0, 0, 0, newest.nose()));
            }
            // A newest sample with no velocity also counts as standing, even without a gap.
            boolean stood = waited
                    || Math.abs(newest.vx()) + Math.abs(newest.vy()) + Math.abs(newest.vz()) < 1e-9;
            if (stood && play >= newest.stamp()) {
                // Playback already reached a standing dart: move it up to just
                // behind the new sample instead of lingering on the hold.
                play = Math.max(newest.stamp(), Math.min(stamp - 1, stamp - delay));
            }
        }
        samples.addLast(told);
        while (samples.size() > KEPT) {
            samples.removeFirst();
        }
    }

    /** Whether the reader is still being fed. */
    public boolean active() {
        // False before the first sample, and after STALE_TICKS ticks without one.
        return started && quiet < STALE_TICKS;
    }

    public double delay() {
        return delay;
    }

    /**
     * Advance one client tick and return where the dart stands. {@code null}
     * until the first sample lands.
     */
    public Pose tick() {
        if (!started || samples.isEmpty()) {
            return null;
        }
        // Reset to 0 by every accept, so quiet <= 1 below means a sample came in since the last
        // tick.
        quiet++;
        play += 1;
        double newest = samples.peekLast().stamp();
        // Steer playback toward a delay behind the newest sample; resync
        // outright when it has drifted too far.
        double off = (newest - delay) - play;
        // Example: play 12 ticks behind its target jumps there at once, while 3 behind is only
        // eased.
        if (Math.abs(off) > RESYNC) {
            play = newest - delay;
        } else {
            // Clamped to ±0.12, so playback runs between 0.88 and 1.12 ticks per tick: off 3 gives
            // 0.3, which is capped to 0.12.
            play += Math.max(-LEAN_MOST, Math.min(LEAN_MOST, off * LEAN));
        }
        if (play > newest && quiet <= 1) {
            // Playback ran past fresh data: widen the delay.
            delay = Math.min(MOST_DELAY, delay + 1);
            calm = 0;
        } else if (++calm >= CALM_TICKS && delay > LEAST_DELAY) {
            // A long calm stretch: trim the delay half a tick at a time.
            delay = Math.max(LEAST_DELAY, delay - 0.5);
            calm = 0;
        }
        // Drop samples that lie fully behind play, keeping at least two.
        while (samples.size() > 2) {
            Iterator<Sample> it = samples.iterator();
            it.next();
            if (it.next().stamp() > play) {
                break; // the first still in the future — keep it for lerping
            }
            samples.removeFirst();
        }
        return at(play);
    }

    /**
     * Where the curve stands at one instant: between the two samples that
     * bracket it — or, past the newest, along the last measured velocity,
     * capped at {@link #MOST_AHEAD}.
     */
    private Pose at(double time) {
        Sample before = null;
        for (Sample s : samples) {
            if (s.stamp() > time) {
                if (before == null) {
                    // Time before the oldest sample: hold that sample's pose.
                    return s.pose();
                }
                double span = s.stamp() - before.stamp();
                double dx = s.x() - before.x();
                double dy = s.y() - before.y();
                double dz = s.z() - before.z();
                // Squared lengths are compared to avoid a root. Stamps strictly increase in the
                // deque, so span is positive.
                if (dx * dx + dy * dy + dz * dz > (JUMP * span) * (JUMP * span)) {
                    // Too far to have been flown: hold instead of sliding across.
                    return before.pose();
                }
                // before.stamp <= time < s.stamp, so k runs over [0, 1).
                double k = (time - before.stamp()) / span;
                return new Pose(
                        before.x() + dx * k,
                        before.y() + dy * k,
                        before.z() + dz * k,
                        before.yaw() + (float) (wrap(s.yaw() - before.yaw()) * k),
                        before.bank() + (s.bank() - before.bank()) * (float) k,
                        before.vx() + (s.vx() - before.vx()) * k,
                        before.vy() + (s.vy() - before.vy()) * k,
                        before.vz() + (s.vz() - before.vz()) * k,
                        before.nose() + (s.nose() - before.nose()) * (float) k);
            }
            before = s;
        }
        // Every sample lies at or before time here, so ahead is never negative. before is set
        // because tick() runs this only on a non-empty deque.
        double ahead = Math.min(MOST_AHEAD, time - before.stamp());
        return new Pose(
                before.x() + before.vx() * ahead,
                before.y() + before.vy() * ahead,
                before.z() + before.vz() * ahead,
                before.yaw(), before.bank(),
                before.vx(), before.vy(), before.vz(),
                before.nose());
    }

    /** Shortest signed turn between two yaw angles. */
    private static double wrap(double degrees) {
        // Java's % keeps the sign, giving (-360, 360). The branches map that into [-180, 180): 350
        // becomes -10 and -190 becomes 170.
        double d = degrees % 360;
        if (d >= 180) {
            d -= 360;
        } else if (d < -180) {
            d += 360;
        }
        return d;
    }
}
