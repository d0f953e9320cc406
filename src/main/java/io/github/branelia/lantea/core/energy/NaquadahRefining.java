package io.github.branelia.lantea.core.energy;

/**
 * Refining naquadah: four nuggets and water become a vial over {@link #TICKS_PER_VIAL} ticks.
 * Water is only needed to start a craft.
 */
public final class NaquadahRefining {
    /** Water needed to start a vial, in millibuckets. */
    public static final int WATER_PER_VIAL = 1;

    /** Nuggets per vial. */
    public static final int NUGGETS_PER_VIAL = 4;

    /** Ticks per vial. */
    public static final int TICKS_PER_VIAL = 400;

    /** The water tank's size, in millibuckets. */
    public static final int WATER_CAPACITY = 4_000;

    /** Progress of a finished vial. */
    public static final int WHOLE = 12_000;

    /**
     * Runs from 0 to WHOLE. Each tick adds 12,000 / 400 = 30, so a vial takes 400 ticks.
     */
    private int progress;
    private boolean started;

    public enum Step {
        /** Cannot run. */
        IDLE,
        /** A new craft began this tick. */
        STARTED,
        /** A craft went on. */
        WORKED,
        /** A vial finished. */
        DONE
    }

    public int progress() { return progress; }

    public void setProgress(int progress) { this.progress = Math.max(0, Math.min(WHOLE, progress)); }

    public boolean started() { return started; }

    public void setStarted(boolean started) { this.started = started; }

    /**
     * Whether it can run: enough nuggets, an empty vial, room for the output, and water unless a
     * craft is already under way.
     */
    public boolean ready(int nuggets, int waterMb, int emptyVials, boolean roomForVial) {
        // Nuggets, an empty vial and room are checked on every tick. Water is checked only before
        // a craft has started.
        return nuggets >= NUGGETS_PER_VIAL && emptyVials > 0 && roomForVial
                && (started || waterMb >= WATER_PER_VIAL);
    }

    /** Advance one tick. */
    public Step tick(int nuggets, int waterMb, int emptyVials, boolean roomForVial) {
        // An idle tick keeps progress and started, so a paused craft resumes where it stopped.
        if (!ready(nuggets, waterMb, emptyVials, roomForVial)) return Step.IDLE;
        Step step = Step.WORKED;
        // STARTED marks only the first tick of a craft, the one tick that needed water.
        if (!started) {
            started = true;
            step = Step.STARTED;
        }
        progress += WHOLE / TICKS_PER_VIAL;
        if (progress < WHOLE) return step;
        // Both are cleared, so the next craft needs water again and begins at zero.
        progress = 0;
        started = false;
        return Step.DONE;
    }
}
