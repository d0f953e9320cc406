/*
 * Turns a stream of observed speeds into a smoothed 0..1 pull value, and keeps state between next
 * calls. The first call only seeds that state, and each later call compares against the values it
 * stored.
 */
package io.github.branelia.lantea.core.dart;

public final class DartPush {
    static final double PULL_FULL = 0.06;
    static final double PULL_SMOOTH = 0.3;
    static final double SEEN_EASE = 0.1;

    private boolean started;
    private double lastSpeed;
    private double eased;
    private double lastEased;
    private double pull;

    /**
     * The first call seeds the speeds and returns the current pull, which starts at 0. After that,
     * the gain is the raw speed change while advancing and otherwise the change in a speed eased
     * 10% per call. Only positive gain counts, and 0.06 of gain means full push. Pull then moves
     * 30% toward that push: a gain of 0.03 gives push 0.5, which moves pull from 0 to 0.15.
     */
    public double next(double seenSpeed, boolean seenAdvancing) {
        if (!this.started) {
            this.started = true;
            this.lastSpeed = seenSpeed;
            this.eased = seenSpeed;
            this.lastEased = seenSpeed;
            return this.pull;
        }
        this.eased += (seenSpeed - this.eased) * SEEN_EASE;
        double gained = seenAdvancing ? (seenSpeed - this.lastSpeed) : (this.eased - this.lastEased);
        this.lastSpeed = seenSpeed;
        this.lastEased = this.eased;
        double push = Math.min(1.0, Math.max(0.0, gained) / PULL_FULL);
        this.pull += (push - this.pull) * PULL_SMOOTH;
        return this.pull;
    }

    public double pull() {
        return this.pull;
    }
}
